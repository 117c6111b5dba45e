/*
 * Composables for a calendar screen built around a day allowance. StatItem and LegendDot are small
 * labelled displays, and TimelineProgress draws used days against the maximum as a colored bar.
 * CalendarDayCell renders one tappable, long-pressable day circle. The cell reports its root
 * bounds through onBoundsChanged and, during a long-press drag, converts pointer positions to root
 * coordinates, so the caller gets positions in the same space as those bounds. Color choices in
 * the bar and the cell are when-chains checked top-down, so the first matching state wins.
 */
package com.lanmevan.driverdayplanner.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmevan.driverdayplanner.logic.SchengenCalculator
import com.lanmevan.driverdayplanner.ui.theme.BrandColors

import java.time.LocalDate

/**
 * Value sits above label in a centered column; the label reuses the value color at 80% alpha, so
 * one color parameter tints both lines.
 */
@Composable
fun StatItem(value: String, label: String, color: Color = Color.White) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = value,
            color = color,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = label,
            color = color.copy(alpha = 0.8f),
            fontSize = 11.sp
        )
    }
}

@Composable
fun TimelineProgress(daysUsed: Int, daysRemaining: Int) {
    // The bar is measured against the 90-day allowance and clamped so fillMaxWidth gets a
    // fraction in 0..1; for example 45 used days fills half the track, and 120 fills it fully.
    val usageRatio = (daysUsed / SchengenCalculator.MAX_DAYS.toFloat()).coerceIn(0f, 1f)
    // Thresholds are checked smallest first, so 5 remaining days takes the danger branch even
    // though it also satisfies <= 30. For example, 20 days gives warning and 31 gives success.
    // daysRemaining comes in separately from daysUsed and is not checked against it.
    val trackColor = when {
        daysRemaining <= 10 -> BrandColors.danger.copy(alpha = 0.2f)
        daysRemaining <= 30 -> BrandColors.warning.copy(alpha = 0.2f)
        else -> BrandColors.success.copy(alpha = 0.2f)
    }
    // Same thresholds as the track but at full opacity, so the filled part stands out against a
    // 20% tint of its own hue.
    val progressColor = when {
        daysRemaining <= 10 -> BrandColors.danger
        daysRemaining <= 30 -> BrandColors.warning
        else -> BrandColors.success
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "$daysUsed / ${SchengenCalculator.MAX_DAYS} days",
                color = Color.White.copy(alpha = 0.95f),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "$daysRemaining left",
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 11.sp
            )
        }

        Spacer(modifier = Modifier.height(6.dp))

        // The outer box is the full-width track and the inner box fills usageRatio of it from the
        // left, which is the default Box alignment. Clipping the outer box also rounds the ends of
        // the fill.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(trackColor)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(usageRatio)
                    .clip(RoundedCornerShape(4.dp))
                    .background(progressColor)
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CalendarDayCell(
    date: LocalDate,
    day: Int,
    isMarked: Boolean,
    isToday: Boolean,
    isFuture: Boolean,
    isSelected: Boolean,
    isRangeStart: Boolean,
    isPreviewed: Boolean,
    dayTextSize: TextUnit,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onBoundsChanged: (Rect) -> Unit,
    onRangeDragStart: (LocalDate) -> Unit,
    onRangeDragMove: (Offset) -> Unit,
    onRangeDragEnd: () -> Unit,
    onRangeDragCancel: () -> Unit
) {
    // isFuture false covers today and past days, so a marked today uses danger, not accent.
    val markedColor = if (isFuture) BrandColors.accent else BrandColors.danger
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val haptic = LocalHapticFeedback.current
    val indication = LocalIndication.current
    // Drag callbacks get positions local to this cell, and these stored coordinates turn them into
    // root space. They stay null until the first layout, and until then drag moves are skipped.
    var cellCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Priority is selected, then previewed, then marked, then none. For example, a marked day
    // inside a preview shows the translucent primary instead of its marked color.
    val bgColor = when {
        isSelected -> BrandColors.primary
        isPreviewed -> BrandColors.primary.copy(alpha = 0.28f)
        isMarked -> markedColor
        else -> Color.Transparent
    }

    // Selected or marked gives white even when previewed, because that check comes first; only an
    // unmarked, unselected preview gets primary text.
    val textColor = if (isSelected || isMarked) Color.White
        else if (isPreviewed) BrandColors.primary
        else MaterialTheme.colorScheme.onSurface
    // Scale and alpha animate together over 110 ms from the same isPressed flag, which
    // combinedClickable updates through the shared interactionSource.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.90f else 1f,
        animationSpec = tween(durationMillis = 110),
        label = "calendarPressScale"
    )
    val pressAlpha by animateFloatAsState(
        targetValue = if (isPressed) 0.72f else 1f,
        animationSpec = tween(durationMillis = 110),
        label = "calendarPressAlpha"
    )

    // The range start always gets the 3dp white ring. The today ring appears only when no fill
    // (marked, selected or previewed) already highlights the cell.
    val ringModifier = when {
        isRangeStart -> Modifier.border(3.dp, Color.White, CircleShape)
        isToday && !isMarked && !isSelected && !isPreviewed -> Modifier.border(2.dp, BrandColors.primary, CircleShape)
        else -> Modifier
    }

    // onGloballyPositioned is first in the chain, so the bounds it reads are taken before the
    // press scale, padding and clip, and do not shrink while the cell is pressed.
    Box(
        modifier = modifier
            .onGloballyPositioned { coordinates ->
                cellCoordinates = coordinates
                // Sent again whenever layout places the cell at a new position or size, so the
                // caller's copy of the bounds follows scrolling and resizing.
                onBoundsChanged(coordinates.boundsInRoot())
            }
            .graphicsLayer {
                scaleX = pressScale
                scaleY = pressScale
            }
            .alpha(pressAlpha)
            .aspectRatio(1f)
            .padding(2.dp)
            .clip(CircleShape)
            .background(bgColor)
            .then(ringModifier)
            // The drag detector comes after combinedClickable, so it sees each move before the
            // long click consumes the rest of the gesture.
            .combinedClickable(
                interactionSource = interactionSource,
                indication = indication,
                onClick = onClick,
                onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onLongPress()
                }
            )
            .pointerInput(date) {
                // pointerInput is keyed on date, so the detector restarts when the cell shows a
                // different date and onRangeDragStart gets the current date. The start offset goes
                // to onRangeDragMove right away, so the caller has a position before the first
                // move. Consuming each change keeps ancestor gesture handlers from also acting on
                // the drag.
                detectDragGesturesAfterLongPress(
                    onDragStart = { start ->
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onRangeDragStart(date)
                        cellCoordinates?.let { coordinates ->
                            onRangeDragMove(coordinates.localToRoot(start))
                        }
                    },
                    onDrag = { change, _ ->
                        cellCoordinates?.let { coordinates ->
                            onRangeDragMove(coordinates.localToRoot(change.position))
                        }
                        change.consume()
                    },
                    onDragEnd = onRangeDragEnd,
                    onDragCancel = onRangeDragCancel
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // Bold marks today, selected and previewed days; a day that is only marked stays at normal
        // weight.
        Text(
            text = day.toString(),
            color = textColor,
            fontSize = dayTextSize,
            fontWeight = if (isToday || isSelected || isPreviewed) FontWeight.Bold else FontWeight.Normal
        )
    }
}

/**
 * A 10dp dot with a label. When borderColor is given, the dot gets a 2dp CircleShape ring in the
 * same style as the cell's today ring; when it is null, no border is added.
 */
@Composable
fun LegendDot(color: Color, label: String, borderColor: Color? = null) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(color)
                .then(
                    if (borderColor != null) Modifier.border(2.dp, borderColor, CircleShape) else Modifier
                )
        )
        Spacer(modifier = Modifier.width(4.dp))
        // The label color comes from the theme, not from color, so only the dot changes from one
        // legend entry to the next.
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp
        )
    }
}
