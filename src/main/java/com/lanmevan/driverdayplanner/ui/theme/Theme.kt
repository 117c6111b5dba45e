package com.lanmevan.driverdayplanner.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light scheme only; roles not set here fall back to Material defaults, so unlisted containers
 * won't use brand colors.
 */
private val DriverDayPlannerColorScheme = lightColorScheme(
    primary = BrandColors.Primary,
    onPrimary = Color.White,
    secondary = BrandColors.Accent,
    onSecondary = Color.White,
    tertiary = BrandColors.Success,
    background = BrandColors.Background,
    onBackground = BrandColors.TextPrimary,
    surface = BrandColors.Surface,
    onSurface = BrandColors.TextPrimary,
    surfaceVariant = BrandColors.SurfaceMuted,
    onSurfaceVariant = BrandColors.TextSecondary,
    error = BrandColors.Danger,
    onError = Color.White,
    outline = BrandColors.Border,
)

/**
 * Wraps content in the brand colors and typography; there is no dark variant, so the system theme
 * is ignored.
 */
@Composable
fun DriverDayPlannerTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = DriverDayPlannerColorScheme,
        typography = Typography,
        content = content
    )
}
