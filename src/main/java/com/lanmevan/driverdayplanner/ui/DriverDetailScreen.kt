/*
 * Draws one driver's day tracking and edits it: every figure is recomputed by SchengenCalculator
 * from the driver's day set on each composition, and every edit goes through DriverRepository
 * (toggleDay, setDays, removeDriver). The screen collects DriverRepository.drivers, so a new
 * emission looks the driver up again and recomposes the figures. Calendar cells report their
 * on-screen bounds into a shared map, which the drag callbacks use to turn a pointer position into
 * a date. Tap ranges and drag ranges both end in applyRange, which edits the days and reports the
 * count in a snackbar. The clear and delete dialogs are driven by two boolean flags and drawn
 * outside the scrolling column.
 */
package com.lanmevan.driverdayplanner.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.lanmevan.driverdayplanner.R
import com.lanmevan.driverdayplanner.data.AuthManager
import com.lanmevan.driverdayplanner.data.DriverRepository
import com.lanmevan.driverdayplanner.data.SchengenStatus
import com.lanmevan.driverdayplanner.logic.SchengenCalculator
import com.lanmevan.driverdayplanner.ui.theme.BrandColors
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * One driver: used and left days, the calendar to mark days (a tap toggles a day; a long press
 * starts a range that a tap or a drag ends), the next reset, future planning, and sharing.
 */
@Composable
fun DriverDetailScreen(driverId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val drivers by DriverRepository.drivers.collectAsState()
    val isLoggedIn by AuthManager.isLoggedIn.collectAsState()
    // The lookup is remembered per drivers value, so it reruns whenever the repository emits; when
    // getDriver returns null the composable returns and draws nothing.
    val driver = remember(drivers) { DriverRepository.getDriver(driverId) } ?: return

    // Read on every recomposition, so the counts follow the date once the screen recomposes after
    // midnight.
    val today = LocalDate.now()
    val shortDateFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault())
    val daysUsed = SchengenCalculator.calculateDaysUsed(driver.schengenDays, today)
    val daysRemaining = SchengenCalculator.calculateDaysRemaining(driver, today)
    // Held in a State object so the status label reads the latest value through the same holder
    // across recompositions.
    val status = rememberUpdatedState(SchengenCalculator.getStatus(daysRemaining))
    val animatedStatusColor = animateColorAsState(statusColor(status.value), label = "detailStatusColor")
    val animatedDaysRemaining = animateIntAsState(daysRemaining, label = "detailDaysRemaining")
    val resetInfo = SchengenCalculator.calculateNextReset(driver.schengenDays, today)
    // Only days strictly after today count as planned; today itself belongs to the current
    // figures.
    val futureDays = driver.schengenDays.filter { it.isAfter(today) }.sorted()
    // The future window ends at the last planned day; with no planned days it falls back to today,
    // and then the future figures equal the current ones.
    val futureAnchorDate = futureDays.lastOrNull() ?: today
    val futureDaysUsed = SchengenCalculator.calculateDaysUsed(driver.schengenDays, futureAnchorDate)
    // If the days used exceed MAX_DAYS by 5, the difference would be -5; coerceAtLeast turns it
    // into 0.
    val futureDaysRemaining = (SchengenCalculator.MAX_DAYS - futureDaysUsed).coerceAtLeast(0)
    val violations = SchengenCalculator.checkFutureViolations(driver.schengenDays, today)

    // Set by a long press and cleared by the next tap, which ends a tap range.
    var selectedStart by remember { mutableStateOf<LocalDate?>(null) }
    // dragStart and dragEnd describe a drag in progress; both are null when no drag is running.
    var dragStart by remember { mutableStateOf<LocalDate?>(null) }
    var dragEnd by remember { mutableStateOf<LocalDate?>(null) }
    // A plain map, not state, so storing bounds on every layout pass triggers no recomposition;
    // each cell overwrites its own entry.
    val cellBounds = remember { mutableMapOf<LocalDate, Rect>() }
    var showClearDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    // The range is added, or removed where its first day was already marked.
    fun applyRange(start: LocalDate, end: LocalDate) {
        // datesBetween orders the two ends, so a range picked backwards works too: from 5 May back
        // to 2 May gives 2, 3, 4 and 5 May.
        val dates = datesBetween(start, end)
        // The driver is read fresh from the repository rather than from the captured value; a
        // missing driver makes the comparison false, which means add.
        val add = DriverRepository.getDriver(driverId)?.schengenDays?.contains(start) != true
        DriverRepository.setDays(driverId, dates, add)
        // showSnackbar suspends until the message goes away, so it runs in the composition scope
        // rather than blocking the edit.
        scope.launch {
            snackbarHostState.showSnackbar(
                context.getString(if (add) R.string.range_applied_add else R.string.range_applied_remove, dates.size)
            )
        }
    }
    // During a drag this holds the days from the start to the current end, or just the start day
    // before the pointer reaches another cell; otherwise it is empty and no cell shows a preview.
    val preview = dragStart?.let { start -> datesBetween(start, dragEnd ?: start) }.orEmpty()

    // A Box lets the SnackbarHost sit at the bottom on top of the scrolling column.
    Box(Modifier.fillMaxSize().background(BrandColors.background)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back_btn), tint = BrandColors.primary)
                }
                Text(
                    driver.name,
                    color = BrandColors.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = { showDeleteDialog = true }) {
                    Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete), tint = BrandColors.danger)
                }
            }
            Spacer(Modifier.height(8.dp))

            Surface(shape = RoundedCornerShape(20.dp), color = BrandColors.primary, modifier = Modifier.fillMaxWidth()) {
                Column {
                    Row(Modifier.fillMaxWidth().padding(20.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                        StatItem(daysUsed.toString(), stringResource(R.string.used))
                        StatItem(daysRemaining.toString(), stringResource(R.string.days_left))
                        // MAX_DAYS is shown as the limit beside the used and left counts.
                        StatItem(SchengenCalculator.MAX_DAYS.toString(), stringResource(R.string.max))
                    }
                    Row(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
                            DriverDetailStatusLabel(status, animatedStatusColor)
                        }
                        Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
                            DriverDetailDaysLeftLabel(animatedDaysRemaining)
                        }
                    }
                    TimelineProgress(daysUsed = daysUsed, daysRemaining = daysRemaining)
                }
            }

            DetailSection(stringResource(R.string.time_to_reset)) {
                Text(
                    resetInfo?.let {
                        stringResource(R.string.time_to_reset_desc, it.daysUntil, it.nextFreeDate.format(shortDateFormatter), it.daysFreed)
                    } ?: stringResource(R.string.time_to_reset_none),
                    color = BrandColors.textSecondary,
                    fontSize = 13.sp
                )
            }

            DetailSection(stringResource(R.string.looking_back_180)) {
                Text(stringResource(R.string.tap_dates), color = BrandColors.textSecondary, fontSize = 12.sp)
                Text(stringResource(R.string.range_mode_hint), color = BrandColors.textSecondary, fontSize = 12.sp)
                Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    LegendDot(BrandColors.danger, stringResource(R.string.past))
                    LegendDot(BrandColors.accent, stringResource(R.string.future))
                    LegendDot(Color.Transparent, stringResource(R.string.today), borderColor = BrandColors.primary)
                }
                // The first month drawn holds the first day of the window that ends today, and the
                // last is three months after the current one; if the window starts on 14 Jan and
                // today is in June, January through September are drawn.
                var month = YearMonth.from(today.minusDays(SchengenCalculator.WINDOW_DAYS - 1))
                val lastMonth = YearMonth.from(today).plusMonths(3)
                while (!month.isAfter(lastMonth)) {
                    Text(
                        month.atDay(1).format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.getDefault())),
                        color = BrandColors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)
                    )
                    // Monday-first weeks: blank cells before the first day of the month.
                    val cells = List(month.atDay(1).dayOfWeek.value - 1) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
                    // The last chunk can have fewer than 7 cells: a month starting on Wednesday
                    // has 2 blanks, and with 31 days that makes 33 cells, so four full weeks and
                    // one week of 5.
                    cells.chunked(7).forEach { week ->
                        Row(Modifier.fillMaxWidth()) {
                            week.forEach { date ->
                                if (date == null) {
                                    // Blank cells take the same weight as day cells, so the
                                    // columns line up from week to week.
                                    Spacer(Modifier.weight(1f))
                                } else {
                                    // Each cell gets its own callbacks: a tap either finishes a
                                    // pending range or toggles the day, a long press sets the
                                    // range start, and the drag callbacks track the range through
                                    // the shared bounds map.
                                    CalendarDayCell(
                                        date = date,
                                        day = date.dayOfMonth,
                                        isMarked = date in driver.schengenDays,
                                        isToday = date == today,
                                        isFuture = date.isAfter(today),
                                        isSelected = date == selectedStart,
                                        isRangeStart = date == dragStart,
                                        isPreviewed = date in preview,
                                        dayTextSize = 13.sp,
                                        modifier = Modifier.weight(1f).testTag(date.toString()),
                                        onClick = {
                                            val start = selectedStart
                                            if (start != null) {
                                                // Clearing the pending start first makes the next
                                                // tap toggle a single day again.
                                                selectedStart = null
                                                applyRange(start, date)
                                            } else {
                                                // With no pending start, a tap flips just this one
                                                // day.
                                                DriverRepository.toggleDay(driverId, date)
                                            }
                                        },
                                        onLongPress = {
                                            selectedStart = date
                                            scope.launch {
                                                // Tells the user which day now waits as a range
                                                // start; the next tap on any day ends the range.
                                                snackbarHostState.showSnackbar(
                                                    context.getString(R.string.range_selected_start, date.format(shortDateFormatter))
                                                )
                                            }
                                        },
                                        onBoundsChanged = { bounds -> cellBounds[date] = bounds },
                                        onRangeDragStart = { start -> dragStart = start; dragEnd = start },
                                        onRangeDragMove = { position ->
                                            cellBounds.entries.firstOrNull { it.value.contains(position) }?.let { dragEnd = it.key }
                                        },
                                        onRangeDragEnd = {
                                            val start = dragStart
                                            val end = dragEnd
                                            dragStart = null
                                            dragEnd = null
                                            // A long press that never left its day stays a range start for a tap.
                                            if (start != null && end != null && end != start) {
                                                // A finished drag also drops any pending tap start,
                                                // so the two ways of picking a range do not mix.
                                                selectedStart = null
                                                applyRange(start, end)
                                            }
                                        },
                                        onRangeDragCancel = { dragStart = null; dragEnd = null }
                                    )
                                }
                            }
                            // Pads a short final week so its cells keep the same width as a full
                            // week.
                            repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                    // Moving one month per pass ends the loop right after lastMonth has been
                    // drawn.
                    month = month.plusMonths(1)
                }
            }

            Spacer(Modifier.height(12.dp))
            // The panel animates in when the first future day is marked and out when the last one
            // is cleared.
            AnimatedVisibility(visible = futureDays.isNotEmpty()) {
                FuturePlanningPanelContent(
                    futureDaysUsed = futureDaysUsed,
                    futureDaysRemaining = futureDaysRemaining,
                    futureDays = futureDays,
                    futureStatusColor = statusColor(SchengenCalculator.getStatus(futureDaysRemaining)),
                    futureWindowStart = futureAnchorDate.minusDays(SchengenCalculator.WINDOW_DAYS - 1),
                    futureAnchorDate = futureAnchorDate,
                    shortDateFormatter = shortDateFormatter,
                    futurePlanningActive = futureDays.isNotEmpty()
                )
            }
            // Only the first entry that checkFutureViolations returns is shown.
            violations.firstOrNull()?.let { violation ->
                Text(
                    stringResource(R.string.warning_schengen_limit, violation.date.format(shortDateFormatter), violation.overBy),
                    color = BrandColors.danger,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
            OutlinedButton(
                onClick = { showClearDialog = true },
                enabled = futureDays.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            ) { Text(stringResource(R.string.clear_upcoming)) }

            DetailSection(stringResource(R.string.share_driver)) {
                Text(stringResource(R.string.share_driver_desc), color = BrandColors.textSecondary, fontSize = 12.sp)
                Text(
                    stringResource(if (isLoggedIn) R.string.share_driver_login else R.string.share_driver_guest),
                    color = BrandColors.textSecondary,
                    fontSize = 12.sp
                )
                ShareDriverIdText(driver)
                // The text put on the clipboard is the driver ID, and "driver_id" is the clip's
                // label.
                OutlinedButton(onClick = {
                    context.getSystemService(ClipboardManager::class.java)
                        .setPrimaryClip(ClipData.newPlainText("driver_id", driver.id))
                    scope.launch { showCopiedSnackbar(snackbarHostState, context) }
                }) { Text(stringResource(R.string.copyId)) }
                Text(stringResource(R.string.qrCode), color = BrandColors.textPrimary, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                // The QR code holds the same driver ID that the copy button copies.
                Image(qrBitmap(driver.id), contentDescription = stringResource(R.string.qrCode), modifier = Modifier.size(180.dp))
            }
            Spacer(Modifier.height(24.dp))
        }
        // The bottom navigation bar padding keeps messages above the system bar.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
    }

    // ConfirmDialog closes itself by resetting its flag before it runs the action.
    if (showClearDialog) {
        ConfirmDialog(R.string.confirm_clear_title, R.string.confirm_clear_message, R.string.clear, { showClearDialog = false }) {
            // Removes exactly the future days computed in this composition; past days are left
            // alone.
            DriverRepository.setDays(driverId, futureDays.toSet(), add = false)
        }
    }
    if (showDeleteDialog) {
        ConfirmDialog(R.string.confirm_delete_driver_title, R.string.confirm_delete_driver_message, R.string.delete, { showDeleteDialog = false }) {
            // Once the driver is removed, the lookup above returns null, and onBack leaves the
            // screen.
            DriverRepository.removeDriver(driverId)
            onBack()
        }
    }
}

/**
 * The when is an expression over the enum, so a new SchengenStatus value will not compile until it
 * has a color here.
 */
private fun statusColor(status: SchengenStatus): Color = when (status) {
    SchengenStatus.SAFE -> BrandColors.success
    SchengenStatus.WARNING -> BrandColors.warning
    SchengenStatus.CRITICAL -> BrandColors.danger
}

private fun datesBetween(a: LocalDate, b: LocalDate): Set<LocalDate> {
    // The ends are put in order first, so the argument order does not matter.
    val (from, to) = if (a.isAfter(b)) b to a else a to b
    // Both ends are included: equal dates give one day, and 1 to 3 May gives three.
    return generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.toSet()
}

/** A QR code of the text, as drawn by zxing. */
@Composable
internal fun qrBitmap(text: String): ImageBitmap = remember(text) {
    // Remembered per text, so the bitmap is encoded only when the text changes; the 400 by 400
    // pixel bitmap is scaled to whatever size the Image is given.
    BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, 400, 400).asImageBitmap()
}

@Composable
private fun DetailSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Each section brings its own top spacing, so callers just list sections one after another.
    Spacer(Modifier.height(12.dp))
    Surface(shape = RoundedCornerShape(16.dp), color = BrandColors.surface, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = BrandColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            content()
        }
    }
}

@Composable
private fun ConfirmDialog(title: Int, message: Int, confirm: Int, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = { Text(stringResource(message)) },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onConfirm() }) { Text(stringResource(confirm), color = BrandColors.danger) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}
