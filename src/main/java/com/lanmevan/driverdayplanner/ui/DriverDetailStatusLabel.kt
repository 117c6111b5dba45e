/*
 * Draws the current status as a small, padded, semibold label whose text and colour each come from
 * a separate Compose State, so the caller drives colour changes independently of status changes.
 */
package com.lanmevan.driverdayplanner.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmevan.driverdayplanner.data.SchengenStatus

/** Status badge text on the driver detail screen, tinted with the animated status colour. */
@Composable
internal fun DriverDetailStatusLabel(
    status: State<SchengenStatus>,
    animatedStatusColor: State<Color>
) {
    // The visible text is the status's name exactly as it is. Both state values are read here, so
    // a change in either one recomposes the label.
    Text(
        status.value.name,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = animatedStatusColor.value,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
}
