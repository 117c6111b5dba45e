/*
 * Displays a driver's identifier as a padded, medium-weight, monospace label in the brand primary
 * colour.
 */
package com.lanmevan.driverdayplanner.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmevan.driverdayplanner.data.Driver
import com.lanmevan.driverdayplanner.ui.theme.BrandColors

/** Monospace driver ID text on the share tab. */
@Composable
internal fun ShareDriverIdText(driver: Driver) {
    // The ID is shown exactly as stored, and the monospace family gives every character the same
    // width.
    Text(
        driver.id,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = BrandColors.primary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Monospace
    )
}
