package com.lanmevan.driverdayplanner.ui

import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmevan.driverdayplanner.ui.theme.BrandColors

// Draws a bordered surface with an animated integer value above a smaller secondary label.
@Composable
private fun StatsTile(
    modifier: Modifier = Modifier,
    label: String,
    value: Int,
    color: Color
) {
    // When value changes, the number counts through the integers between old and new over 500 ms
    // instead of jumping, so 3 to 8 shows 4 to 7 on the way. On first composition it starts at
    // value, so nothing animates on entry.
    val animatedValue by animateIntAsState(
        targetValue = value,
        animationSpec = tween(durationMillis = 500, easing = FastOutSlowInEasing),
        label = "statsValue"
    )

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = BrandColors.surface,
        tonalElevation = 1.dp,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, BrandColors.border)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This shows the animated number, so during an update it trails value until the 500 ms
            // tween ends.
            Text(
                text = animatedValue.toString(),
                color = color,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // Capped at one line with an ellipsis so a long label never grows the tile taller.
            Text(
                text = label,
                color = BrandColors.textSecondary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
