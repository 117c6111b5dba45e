/*
 * Builds a Material 3 light colour scheme from BrandColors. DriverDayPlannerTheme wraps content in
 * MaterialTheme with that scheme and the custom Typography, so composables inside read these
 * values through MaterialTheme.
 */
package com.lanmevan.driverdayplanner.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * onPrimary, onSecondary and onError are white to sit on the saturated role colours. Text on
 * background and surface uses textPrimary, and text on surfaceVariant uses textSecondary.
 */
private val DriverDayPlannerColorScheme = lightColorScheme(
    primary = BrandColors.primary,
    onPrimary = Color.White,
    secondary = BrandColors.accent,
    onSecondary = Color.White,
    tertiary = BrandColors.success,
    background = BrandColors.background,
    onBackground = BrandColors.textPrimary,
    surface = BrandColors.surface,
    onSurface = BrandColors.textPrimary,
    surfaceVariant = BrandColors.surfaceMuted,
    onSurfaceVariant = BrandColors.textSecondary,
    error = BrandColors.danger,
    onError = Color.White,
    outline = BrandColors.border,
)

@Composable
fun DriverDayPlannerTheme(
    content: @Composable () -> Unit
) {
    // Only this light scheme is ever applied; no dark or dynamic variant is chosen here.
    MaterialTheme(
        colorScheme = DriverDayPlannerColorScheme,
        typography = Typography,
        content = content
    )
}
