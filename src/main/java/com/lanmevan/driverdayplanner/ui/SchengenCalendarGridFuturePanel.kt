package com.lanmevan.driverdayplanner.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmevan.driverdayplanner.R
import com.lanmevan.driverdayplanner.logic.SchengenCalculator
import com.lanmevan.driverdayplanner.ui.theme.BrandColors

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
    shortDateFormatter: DateTimeFormatter,
    futurePlanningActive: Boolean,
) {
    // futureDays contributes only its count. The compact flag applies only while planning is active
    // with fewer than 10 days left, e.g. 9 remaining gives compact, 10 does not.
    FuturePlanningPanel(
        futureDaysUsed,
        futureDaysRemaining,
        futureDays.size,
        futureStatusColor,
        futureWindowStart,
        futureAnchorDate,
        shortDateFormatter,
        // Compact form only while planning is active and fewer than 10 days remain
        futurePlanningActive && futureDaysRemaining < 10
    )
}

/**
 * The 180-day window that ends on the last planned day: used and left days there and the number of
 * planned days; the compact form is one line.
 */
@Composable
internal fun FuturePlanningPanel(
    futureDaysUsed: Int,
    futureDaysRemaining: Int,
    futureDaysCount: Int,
    futureStatusColor: Color,
    futureWindowStart: LocalDate,
    futureAnchorDate: LocalDate,
    shortDateFormatter: DateTimeFormatter,
    compact: Boolean
) {
    Surface(shape = RoundedCornerShape(16.dp), color = futureStatusColor.copy(alpha = 0.12f), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.future_planning), color = BrandColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(
                "${futureWindowStart.format(shortDateFormatter)} – ${futureAnchorDate.format(shortDateFormatter)}",
                color = BrandColors.textSecondary,
                fontSize = 12.sp
            )
            if (compact) {
                Text(
                    "$futureDaysUsed / ${SchengenCalculator.MAX_DAYS} · $futureDaysRemaining ${stringResource(R.string.days_left)}",
                    color = futureStatusColor,
                    fontWeight = FontWeight.Bold
                )
            } else {
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    StatItem(futureDaysUsed.toString(), stringResource(R.string.used), futureStatusColor)
                    StatItem(futureDaysRemaining.toString(), stringResource(R.string.days_left), futureStatusColor)
                    StatItem(futureDaysCount.toString(), stringResource(R.string.future), futureStatusColor)
                }
            }
        }
    }
}
