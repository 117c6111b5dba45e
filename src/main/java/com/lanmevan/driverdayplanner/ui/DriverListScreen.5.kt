package com.lanmevan.driverdayplanner.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmevan.driverdayplanner.R
import com.lanmevan.driverdayplanner.data.Driver
import com.lanmevan.driverdayplanner.data.SchengenStatus
import com.lanmevan.driverdayplanner.logic.SchengenCalculator
import com.lanmevan.driverdayplanner.ui.theme.BrandColors
import java.time.LocalDate
import kotlinx.coroutines.delay

// This file holds part of the DriverListScreen top-level code: the driver card,
// which lays out its name, day counts, status chip and the animated entrance.

@Composable
private fun DriverCard(driver: Driver, position: Int, onClick: () -> Unit) {
    val daysRemaining = SchengenCalculator.calculateDaysRemaining(driver, LocalDate.now())
    val status = SchengenCalculator.getStatus(daysRemaining)
    val daysUsed = SchengenCalculator.calculateDaysUsed(driver.schengenDays, LocalDate.now())

    // This when has no else branch, so adding a SchengenStatus value will not compile until it
    // gets a colour here.
    val statusColor = when (status) {
        SchengenStatus.SAFE -> BrandColors.success
        SchengenStatus.WARNING -> BrandColors.warning
        SchengenStatus.CRITICAL -> BrandColors.danger
    }
    // This is kept as State and read through .value, so a status change fades the avatar, chip and
    // number to the new colour instead of snapping.
    val animatedStatusColor = animateColorAsState(
        targetValue = statusColor,
        animationSpec = spring(stiffness = 200f),
        label = "statusColor"
    )

    // Staggered entry on first compose for this card instance (keyed by id).
    var visible by remember(driver.id) { mutableStateOf(false) }
    // Keyed by driver.id together with the remember above, so giving this card a different driver
    // resets visible to false and replays the entrance. Position changes alone never restart it.
    // The delay is capped at 8 slots: position 3 waits 135 ms, and position 8 or beyond waits 360
    // ms. A negative position makes delay return immediately.
    LaunchedEffect(driver.id) {
        delay((position.coerceAtMost(8) * 45L))
        visible = true
    }
    // Until visible flips, the card is drawn transparent, at 0.96 scale and shifted right. The
    // three tweens run 240 to 280 ms after the staggered delay.
    val scale by animateFloatAsState(
        targetValue = if (visible) 1f else 0.96f,
        animationSpec = tween(durationMillis = 280, easing = androidx.compose.animation.core.FastOutSlowInEasing),
        label = "cardScale"
    )
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = 240, easing = androidx.compose.animation.core.LinearOutSlowInEasing),
        label = "cardAlpha"
    )
    val slideX by animateFloatAsState(
        targetValue = if (visible) 0f else 56f,
        animationSpec = tween(durationMillis = 260, easing = androidx.compose.animation.core.FastOutSlowInEasing),
        label = "cardSlideX"
    )

    // graphicsLayer changes only how the card is drawn, not its measured size, so the 0.96 scale
    // and the slide never make neighbouring cards reflow. translationX is in pixels, so the 56f
    // offset does not scale with screen density.
    Surface(
        modifier = Modifier
            .graphicsLayer(
                scaleX = scale,
                scaleY = scale,
                alpha = alpha,
                translationX = slideX
            )
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = BrandColors.surface,
        shadowElevation = 4.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left: avatar + driver identity + progress bar.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Avatar: tinted status circle with the driver's initial.
                Surface(
                    modifier = Modifier.size(50.dp),
                    shape = CircleShape,
                    color = animatedStatusColor.value.copy(alpha = 0.15f)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // take(1) on an empty name yields an empty string, so the avatar shows no
                        // letter and does not throw.
                        Text(
                            text = driver.name.take(1).uppercase(),
                            color = animatedStatusColor.value,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.SansSerif
                        )
                    }
                }
                // weight(1f) lets the name column take only the space left after the avatar. The
                // status chip keeps its 88 dp minimum, and long names wrap or ellipsize instead of
                // pushing the chip off the card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = driver.name,
                        color = BrandColors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.SansSerif,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Both counts share one line and are cut with an ellipsis when narrow. The
                    // number always comes before its localized label.
                    Text(
                        text = "$daysUsed ${stringResource(R.string.days_used)} · $daysRemaining ${stringResource(R.string.days_left)}",
                        color = BrandColors.textSecondary,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.SansSerif,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    TimelineProgress(daysUsed = daysUsed, daysRemaining = daysRemaining)
                }
            }

            // Right: status chip with the remaining days.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = animatedStatusColor.value.copy(alpha = 0.1f),
                modifier = Modifier
                    .widthIn(min = 88.dp)
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = daysRemaining.toString(),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = animatedStatusColor.value,
                        fontFamily = FontFamily.SansSerif,
                        maxLines = 1
                    )
                    Text(
                        text = stringResource(R.string.days_left),
                        color = BrandColors.textSecondary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.SansSerif
                    )
                }
            }
        }
    }
}
