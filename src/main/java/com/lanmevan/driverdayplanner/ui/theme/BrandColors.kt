package com.lanmevan.driverdayplanner.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed light palette; the theme maps these into Material roles, so renaming here breaks the color
 * scheme.
 */
object BrandColors {
    val Background = Color(0xFFF3F6FB)
    val Surface = Color(0xFFFFFFFF)
    val SurfaceMuted = Color(0xFFEDF3FF)
    val Border = Color(0xFFD9E3F2)
    val Primary = Color(0xFF0B5CAD)
    val PrimarySoft = Color(0xFFE6F0FF)
    val Accent = Color(0xFF0CA6B0)
    val TextPrimary = Color(0xFF0A1325)
    val TextSecondary = Color(0xFF546377)
    val Success = Color(0xFF16A34A)
    val Warning = Color(0xFFF59E0B)
    val Danger = Color(0xFFEF4444)

    // The same palette under the spelling the screens use
    @get:JvmName("background") val background get() = Background
    @get:JvmName("surface") val surface get() = Surface
    @get:JvmName("surfaceMuted") val surfaceMuted get() = SurfaceMuted
    @get:JvmName("border") val border get() = Border
    @get:JvmName("primary") val primary get() = Primary
    @get:JvmName("primarySoft") val primarySoft get() = PrimarySoft
    @get:JvmName("accent") val accent get() = Accent
    @get:JvmName("textPrimary") val textPrimary get() = TextPrimary
    @get:JvmName("textSecondary") val textSecondary get() = TextSecondary
    @get:JvmName("success") val success get() = Success
    @get:JvmName("warning") val warning get() = Warning
    @get:JvmName("danger") val danger get() = Danger
}
