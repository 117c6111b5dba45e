package com.lanmevan.driverdayplanner.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Animated content of the calendar grid that shows the future planning panel. */
@Composable
internal fun AnimatedVisibilityScope.FuturePlanningPanelContent(
    futureDaysUsed: Int,
    futureDaysRemaining: Int,
    futureDays: List<LocalDate>,
    futureStatusColor: Color,
    futureWindowStart: LocalDate,
    futureAnchorDate: LocalDate,
    shortDateFormatter: DateTimeFormatter?,
    futurePlanningActive: Boolean,
) {
    // The formatter must be non-null before this panel is shown; a null value throws
    // NullPointerException here. futureDays contributes only its count. The compact flag applies
    // only while planning is active with fewer than 10 days left, e.g. 9 remaining gives compact,
    // 10 does not.
    FuturePlanningPanel(
        futureDaysUsed,
        futureDaysRemaining,
        futureDays.size,
        futureStatusColor,
        futureWindowStart,
        futureAnchorDate,
        shortDateFormatter!!,
        // Compact form only while planning is active and fewer than 10 days remain
        futurePlanningActive && futureDaysRemaining < 10
    )
}
