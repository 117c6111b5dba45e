/*
 * Draws a full-width row with the official source heading and label stacked on the left and a
 * forward arrow icon on the right. When compactWidth is true, the label drops from 14sp to 13sp so
 * more of it fits before ellipsis. The row handles no clicks itself and takes no modifier.
 */
package com.lanmevan.driverdayplanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmevan.driverdayplanner.R
import com.lanmevan.driverdayplanner.ui.theme.BrandColors

@Composable
internal fun OfficialSourceRow(
    compactWidth: Boolean
) {

    // SpaceBetween pins the icon to the right edge, and CenterVertically centres it against the
    // text block, which runs from one to three lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // weight(1f) gives the column all the width left after the 20dp icon, so long text
        // ellipsizes instead of pushing the icon off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Text(
                text = stringResource(R.string.official_source),
                color = BrandColors.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // The label may wrap to two lines before it is cut with an ellipsis, while the heading
            // above stops at one.
            Text(
                text = stringResource(R.string.official_source_label),
                color = BrandColors.textPrimary,
                fontSize = if (compactWidth) 13.sp else 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }

        // The AutoMirrored arrow flips in right-to-left layouts. Its content description is a
        // fixed string, not a string resource.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = "Open link",
            modifier = Modifier.size(20.dp),
            tint = BrandColors.primary
        )
    }
}
