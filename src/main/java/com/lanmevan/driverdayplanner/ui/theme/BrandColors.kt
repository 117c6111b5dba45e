/*
 * Holds the app's fixed palette as Compose Color constants. Theme.kt maps them onto Material
 * colour roles, so screens share one set of brand colours.
 */
package com.lanmevan.driverdayplanner.ui.theme

import androidx.compose.ui.graphics.Color

object BrandColors {
    val background = Color(0xFFF3F6FB)
    val surface = Color(0xFFFFFFFF)
    val surfaceMuted = Color(0xFFEDF3FF)
    val border = Color(0xFFD9E3F2)
    val primary = Color(0xFF0B5CAD)
    val primarySoft = Color(0xFFE6F0FF)
    val accent = Color(0xFF0CA6B0)
    val textPrimary = Color(0xFF0A1325)
    val textSecondary = Color(0xFF546377)
    val success = Color(0xFF16A34A)
    val warning = Color(0xFFF59E0B)
    val danger = Color(0xFFEF4444)
}
