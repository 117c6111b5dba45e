/*
 * Shows the remaining day count as a small, padded, semibold label in the brand primary colour,
 * taking the count from a Compose State held by the caller.
 */
package com.lanmevan.driverdayplanner.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmevan.driverdayplanner.ui.theme.BrandColors

/** “x days left” label on the driver detail screen. */
@Composable
internal fun DriverDetailDaysLeftLabel(daysRemaining: State<Int>) {
    // Reading the state's value here makes this Text recompose whenever the caller updates the
    // count.
    Text(
        "${daysRemaining.value} days left",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = BrandColors.primary,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
}
