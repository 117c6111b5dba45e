/*
 * Renders the driver list home screen: a header with login state, language and settings actions, a
 * statistics row, a scrolling list of driver cards, and a floating button that opens a sheet for
 * adding drivers. DriverListScreen reads the driver list and login flag from DriverRepository and
 * AuthManager and derives per-status counts with SchengenCalculator for DashboardStatsRow, while
 * each DriverCard recomputes its own days and status. The add sheet's visibility is one
 * MutableState passed into the private top-level helpers, which close the sheet after a successful
 * add and report failures through a shared SnackbarHostState on the screen's coroutine scope. A
 * scanner launcher registered by the screen receives QR results and routes them, like typed driver
 * IDs, into handleSharedDriverQr.
 */
package com.lanmevan.driverdayplanner.ui

import android.content.Intent
import android.content.res.Configuration
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmevan.driverdayplanner.R
import com.lanmevan.driverdayplanner.data.AuthManager
import com.lanmevan.driverdayplanner.data.DriverRepository
import com.lanmevan.driverdayplanner.data.LanguageManager
import com.lanmevan.driverdayplanner.data.SchengenStatus
import com.lanmevan.driverdayplanner.logic.SchengenCalculator
import com.lanmevan.driverdayplanner.ui.theme.BrandColors
import java.time.LocalDate
import kotlinx.coroutines.launch
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.journeyapps.barcodescanner.ScanOptions
import com.lanmevan.driverdayplanner.data.Driver
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.animateColorAsState
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction

/**
 * Holds only locally remembered sheet flags and hands navigation to its callbacks. onDriverClick
 * receives the tapped driver's id, onSettingsClick is called by both the settings button and the
 * guest-mode chip, and onLanguageChanged is passed unchanged to the language sheet. The screen
 * recomposes whenever the repository's driver list or the login flag emits.
 */
@Composable
fun DriverListScreen(
    onDriverClick: (String) -> Unit,
    onLanguageChanged: () -> Unit = {},
    onSettingsClick: () -> Unit = {}
) {
    // collectAsState subscribes for as long as the screen is composed, so a driver added through
    // DriverRepository updates the list, the counts and the empty state without any explicit
    // refresh.
    val drivers by DriverRepository.drivers.collectAsState()
    // Kept as the MutableState object rather than only a delegated var because the helper
    // functions below take it as a parameter and write its value to close the sheet from outside
    // this composable.
    val showAddSheetState = remember { mutableStateOf(false) }
    var showAddSheet by showAddSheetState
    var showLanguageSheet by remember { mutableStateOf(false) }
    // Read on every recomposition, so the flag shown in the header follows the current language
    // the next time this screen recomposes.
    val currentLanguage = LanguageManager.findCurrentLanguage()
    val context = LocalContext.current
    // One host is shared by every snackbar on this screen, including those raised by the top-level
    // helpers, so their messages queue instead of overlapping.
    val snackbarHostState = remember { SnackbarHostState() }
    // Coroutines launched in this scope are cancelled when the screen leaves composition, which
    // also cancels any pending snackbar or driver lookup started from here.
    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // The breakpoint is the screen width, not the content width, and does not depend on
    // orientation; for example, a 360 dp phone counts as compact and a 412 dp phone does not.
    val isCompactWidth = configuration.screenWidthDp < 390
    // Caps the content column so the list does not stretch across tablets or landscape screens;
    // align(TopCenter) below keeps the capped column centred.
    val contentMaxWidth = if (isLandscape) 980.dp else 760.dp
    // Each header size takes its larger value only in portrait on a screen at least 390 dp wide.
    // Landscape or a compact width selects the smaller set, so a 412 dp portrait phone gets a 52
    // dp logo and a 21 sp title, and the same phone rotated gets 44 dp and 18 sp.
    val headerHorizontalPadding = if (!isLandscape && !isCompactWidth) 18.dp else 14.dp
    val headerVerticalPadding = if (!isLandscape && !isCompactWidth) 10.dp else 8.dp
    val headerLogoSize = if (!isLandscape && !isCompactWidth) 52.dp else 44.dp
    val headerTitleSize = if (!isLandscape && !isCompactWidth) 21.sp else 18.sp
    val headerSubtitleSize = if (!isLandscape && !isCompactWidth) 12.sp else 10.sp
    val headerActionSize = if (!isLandscape && !isCompactWidth) 44.dp else 40.dp
    val headerFlagSize = if (!isLandscape && !isCompactWidth) 18.sp else 16.sp
    val isLoggedIn by AuthManager.isLoggedIn.collectAsState()
    // Read once per composition and shared by both counting passes, so every driver is classified
    // against the same date.
    val today = LocalDate.now()
    // Each driver is classified by passing its days remaining through getStatus. The warning and
    // critical counts run as separate passes, so SchengenCalculator is called twice per driver on
    // every recomposition.
    val warningCount = drivers.count { driver ->
        val daysLeft = SchengenCalculator.calculateDaysRemaining(driver, today)
        SchengenCalculator.getStatus(daysLeft) == SchengenStatus.WARNING
    }
    val criticalCount = drivers.count { driver ->
        val daysLeft = SchengenCalculator.calculateDaysRemaining(driver, today)
        SchengenCalculator.getStatus(daysLeft) == SchengenStatus.CRITICAL
    }
    // Drivers that are neither WARNING nor CRITICAL count as safe. For example, 10 drivers with 3
    // warning and 2 critical give 5. coerceAtLeast keeps the tile from ever showing a negative
    // number.
    val safeCount = (drivers.size - warningCount - criticalCount).coerceAtLeast(0)
    
    // Main container
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandColors.background)
    ) {
        // widthIn comes before fillMaxSize, so the column fills the screen only up to
        // contentMaxWidth and stays centred beyond that.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = contentMaxWidth)
                .fillMaxSize()
        ) {
            // Premium Modern Header
            Surface(
                modifier = Modifier
                    .fillMaxWidth(),
                color = BrandColors.surface,
                shape = RoundedCornerShape(
                    bottomStart = 16.dp,
                    bottomEnd = 16.dp
                ),
                shadowElevation = 1.dp
            ) {
                // statusBarsPadding keeps the header content below the system status bar while the
                // surface colour still extends behind it.
                Column(
                    modifier = Modifier
                        .statusBarsPadding()
                        .padding(horizontal = headerHorizontalPadding, vertical = headerVerticalPadding)
                ) {
                    // The branding row carries weight 1f, so the action row takes its natural
                    // width first and the branding fills what remains. A long title then
                    // ellipsizes instead of pushing the buttons off screen.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Left side - Branding
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            modifier = Modifier.weight(1f)
                        ) {
                            Image(
                                painter = painterResource(R.drawable.logo),
                                contentDescription = "Logo",
                                modifier = Modifier.size(headerLogoSize),
                                contentScale = ContentScale.Fit
                            )
                            // The title is limited to one line with an ellipsis, so a long
                            // localized title cannot grow the header's height.
                            Column {
                                Text(
                                    text = stringResource(R.string.schengen_days),
                                    fontSize = headerTitleSize,
                                    fontFamily = FontFamily.SansSerif,
                                    color = BrandColors.textPrimary,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // On compact widths the subtitle is dropped entirely rather than
                                // shrunk, which saves both height and width.
                                if (!isCompactWidth) {
                                    Text(
                                        text = stringResource(R.string.tracker_subtitle),
                                        fontSize = headerSubtitleSize,
                                        fontFamily = FontFamily.SansSerif,
                                        color = BrandColors.textSecondary,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                        }

                        // Right side - Badges/Actions
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.padding(start = 8.dp)
                        ) {
                            // Login indicator
                            Surface(
                                modifier = Modifier
                                    .height(headerActionSize)
                                    .clip(RoundedCornerShape(12.dp))
                                    .clickable {
                                        // Logged-in users get only a confirmation snackbar, while
                                        // guests get a hint and are sent to settings. scope.launch
                                        // returns at once, so onSettingsClick runs without waiting
                                        // for the snackbar, whose showSnackbar call suspends until
                                        // the message is dismissed or times out.
                                        if (isLoggedIn) {
                                            scope.launch {
                                                snackbarHostState.showSnackbar(
                                                    context.getString(R.string.logged_in),
                                                    duration = SnackbarDuration.Short
                                                )
                                            }
                                        } else {
                                            scope.launch {
                                                snackbarHostState.showSnackbar(
                                                    context.getString(R.string.login_to_sync),
                                                    duration = SnackbarDuration.Short
                                                )
                                            }
                                            onSettingsClick()
                                        }
                                    },
                                shape = RoundedCornerShape(12.dp),
                                color = if (isLoggedIn) BrandColors.primarySoft else BrandColors.surfaceMuted,
                                border = BorderStroke(
                                    1.dp,
                                    if (isLoggedIn) BrandColors.primary else BrandColors.border
                                )
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    modifier = Modifier.padding(horizontal = if (isCompactWidth) 8.dp else 12.dp, vertical = 10.dp)
                                ) {
                                    // The text, colours and border of this chip all follow
                                    // isLoggedIn, and on compact widths the font drops to 11 sp
                                    // with narrower horizontal padding.
                                    Text(
                                        text = if (isLoggedIn) {
                                            if (isCompactWidth) stringResource(R.string.logged_in) else stringResource(R.string.logged_in)
                                        } else {
                                            if (isCompactWidth) stringResource(R.string.guest_mode) else stringResource(R.string.guest_mode)
                                        },
                                        fontSize = if (isCompactWidth) 11.sp else 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = FontFamily.SansSerif,
                                        color = if (isLoggedIn) BrandColors.primary else BrandColors.textSecondary,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                            
                            // Language selector
                            Surface(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .clickable { showLanguageSheet = true },
                                shape = RoundedCornerShape(12.dp),
                                color = BrandColors.surfaceMuted,
                                border = BorderStroke(1.dp, BrandColors.border)
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    // Shows the flag of the language that LanguageManager reports
                                    // as current. Tapping the chip only sets showLanguageSheet;
                                    // the sheet itself is composed near the end of the screen.
                                    Text(
                                        text = currentLanguage.flag,
                                        fontSize = headerFlagSize
                                    )
                                    Icon(
                                        imageVector = Icons.Default.Public,
                                        contentDescription = "Language",
                                        tint = BrandColors.textSecondary,
                                        modifier = Modifier.size(18.dp)
                                    )
                                }
                            }
                            
                            // Settings button
                            Surface(
                                modifier = Modifier
                                    .size(headerActionSize)
                                    .clip(RoundedCornerShape(12.dp))
                                    .clickable { onSettingsClick() },
                                shape = RoundedCornerShape(12.dp),
                                color = BrandColors.surfaceMuted,
                                border = BorderStroke(1.dp, BrandColors.border)
                            ) {
                                // The 10 dp padding inside the 44 or 40 dp square leaves the icon
                                // 24 or 20 dp across.
                                Icon(
                                    Icons.Default.Settings,
                                    contentDescription = stringResource(R.string.settings),
                                    tint = BrandColors.primary,
                                    modifier = Modifier.padding(10.dp)
                                )
                            }
                        }
                    }
                }
            }
            
            // The stats row appears only when there is at least one driver, so the empty state
            // owns the whole area below the header.
            if (drivers.isNotEmpty()) {
                Spacer(modifier = Modifier.height(10.dp))
                DashboardStatsRow(
                    totalDrivers = drivers.size,
                    safeCount = safeCount,
                    warningCount = warningCount,
                    criticalCount = criticalCount
                )
                Spacer(modifier = Modifier.height(6.dp))
            }

            // The empty and non-empty branches are exclusive, so with an empty list the LazyColumn
            // is not composed at all.
            if (drivers.isEmpty()) {
                // Empty state with illustration
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon circle and both texts are centred as a group within the padded box,
                    // which fills the space left below the header.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Surface(
                            modifier = Modifier.size(120.dp),
                            shape = CircleShape,
                            color = BrandColors.primary.copy(alpha = 0.1f)
                        ) {
                            Icon(
                                Icons.Default.People,
                                contentDescription = null,
                                tint = BrandColors.primary.copy(alpha = 0.6f),
                                modifier = Modifier.padding(24.dp)
                            )
                        }
                        Spacer(modifier = Modifier.height(24.dp))
                        Text(
                            text = stringResource(R.string.no_drivers_yet),
                            fontFamily = FontFamily.SansSerif,
                            fontSize = 20.sp,
                            color = BrandColors.textPrimary,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.add_first_driver),
                            fontFamily = FontFamily.SansSerif,
                            fontSize = 14.sp,
                            color = BrandColors.textSecondary,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            } else {
                // fillMaxSize lets the list take all the height left under the header and stats
                // row, and the list scrolls inside that space.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentPadding = PaddingValues(
                        horizontal = 16.dp,
                        vertical = 12.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keying by driver.id keeps each card's remembered state, including its
                    // entrance flag, attached to the same driver when items move or are inserted.
                    // LazyColumn rejects duplicate keys, so ids must be unique within the list.
                    // The index is passed on only to stagger the entrance animation.
                    itemsIndexed(drivers, key = { _, driver -> driver.id }) { index, driver ->
                        DriverCard(
                            driver = driver,
                            position = index,
                            onClick = { onDriverClick(driver.id) }
                        )
                    }
                    
                    // Bottom spacing for FAB
                    item {
                        // Adds 90 dp at the end of the list so the last card can scroll clear of
                        // the floating button, which overlays the bottom-end corner.
                        Spacer(modifier = Modifier.height(90.dp))
                    }
                }
            }
        }

        // Premium FAB with accompanying label and icon
        val fabScale by animateFloatAsState(
            targetValue = if (showAddSheet) 0.96f else 1f,
            animationSpec = spring(stiffness = 400f),
            label = "addFabScale"
        )

        // Tapping only sets showAddSheet, and the fabScale animation above then shrinks the button
        // to 0.96 while the sheet is open and springs it back to 1 afterwards. graphicsLayer sits
        // after the padding modifiers, so the scale acts on the button itself around its centre.
        ExtendedFloatingActionButton(
            onClick = { showAddSheet = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(20.dp)
                .graphicsLayer(
                    scaleX = fabScale,
                    scaleY = fabScale
                )
                .shadow(14.dp, RoundedCornerShape(18.dp)),
            shape = RoundedCornerShape(18.dp),
            containerColor = BrandColors.primary,
            contentColor = Color.White
        ) {
            // The icon has no content description because the text label beside it already names
            // the action.
            Icon(
                Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
            Text(
                text = stringResource(R.string.add_driver),
                fontFamily = FontFamily.SansSerif,
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp
            )
        }
    }

    // Registered outside the if (showAddSheet) block, so the launcher stays registered while the
    // sheet is hidden. Its result callback forwards to onQrScanResult with the same scope,
    // snackbar host and sheet state the screen uses.
    val addDriverActivityResult = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { result -> onQrScanResult(scope, snackbarHostState, context, showAddSheetState, result) }
    )
    
    // Modern bottom sheet for adding driver
    if (showAddSheet) {
        // Composed only while showAddSheet is true, so the sheet's remembered fields start empty
        // each time it opens. Names go through onAddDriver, typed IDs through onDriverSelected,
        // and the scan tab starts the scanner with the launcher registered above.
        AddDriverBottomSheet(
            onDismiss = { showAddSheet = false },
            onAddByName = { name -> onAddDriver(scope, showAddSheetState, snackbarHostState, context, name) },
            onAddById = { driverId -> onDriverSelected(scope, snackbarHostState, context, showAddSheetState, driverId) },
            onScanQr = { launchQrScanner(addDriverActivityResult, context, scope, snackbarHostState) }
        )
    }
    
    // Language selector sheet
    if (showLanguageSheet) {
        // This screen only clears its own flag on dismiss; the language change itself is left to
        // the sheet and the forwarded callback.
        LanguageSelectorSheet(
            onDismiss = { showLanguageSheet = false },
            onLanguageChanged = onLanguageChanged
        )
    }

    // Renders each message as a rounded surface, using textPrimary as the background and surface
    // as the text colour, the inverse of the rest of the screen. Only data.visuals.message is
    // drawn.
    SnackbarHost(
        hostState = snackbarHostState,
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        snackbar = { data ->
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = BrandColors.textPrimary,
                contentColor = BrandColors.surface
            ) {
                // Long messages, such as raw exception text from a failed scan, are cut to two
                // lines with an ellipsis.
                Text(
                    text = data.visuals.message,
                    fontFamily = FontFamily.SansSerif,
                    fontWeight = FontWeight.Medium,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)
                )
            }
        }
    )
}

/**
 * Runs when the scanner activity returns. Any result code other than RESULT_OK, such as a
 * cancelled scan, is ignored silently.
 */
private fun onQrScanResult(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: Context,
    showAddSheet: MutableState<Boolean>,
    result: ActivityResult,
) {
    if (result.resultCode != android.app.Activity.RESULT_OK) return
    // A missing intent or a missing SCAN_RESULT extra becomes an empty string through orEmpty.
    // Blank text after trimming is dropped, so handleSharedDriverQr only receives non-blank
    // trimmed text; for example, "  abc\n" arrives as "abc".
    val raw = result.data?.getStringExtra("SCAN_RESULT")?.trim().orEmpty()
    if (raw.isNotBlank()) {
        scope.launch {
            handleSharedDriverQr(raw, snackbarHostState, context, showAddSheet)
        }
    }
}

/**
 * Adds the driver synchronously through DriverRepository.addDriver, which reports success as a
 * Boolean. On success the shared sheet state is cleared, which removes AddDriverBottomSheet on the
 * next recomposition. On failure the sheet stays open with the typed name and a generic error
 * snackbar is launched.
 */
private fun onAddDriver(
    scope: CoroutineScope,
    showAddSheet: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    context: Context,
    name: String,
) {
    val created = DriverRepository.addDriver(name)
    if (created) {
        showAddSheet.value = false
    } else {
        scope.launch {
            showAddDriverFailed(snackbarHostState, context)
        }
    }
}

/**
 * A typed driver ID is passed to the same handler as scanned QR text, so both paths behave
 * identically once the string reaches handleSharedDriverQr. The call runs in scope.launch because
 * the handler suspends and this function is called from a click callback.
 */
private fun onDriverSelected(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: Context,
    showAddSheet: MutableState<Boolean>,
    driverId: String,
) {
    scope.launch {
        handleSharedDriverQr(driverId, snackbarHostState, context, showAddSheet)
    }
}

/**
 * Suspends until the snackbar leaves the screen, so callers start it with scope.launch rather than
 * awaiting it inside a UI callback.
 */
private suspend fun showAddDriverFailed(snackbarHostState: SnackbarHostState, context: Context) {
    snackbarHostState.showSnackbar(context.getString(R.string.error_add_driver_failed))
}

/**
 * Falls back to toString when the exception has no message, so the snackbar always receives
 * non-null text. The exception text is shown as is, without localization.
 */
private suspend fun showScanError(snackbarHostState: SnackbarHostState, e: Exception) {
    snackbarHostState.showSnackbar(e.message ?: e.toString())
}

/**
 * Builds ScanOptions and starts the scan through the launcher registered in DriverListScreen.
 * Nothing is returned here; the scanned text arrives later in onQrScanResult.
 */
private fun launchQrScanner(
    qrLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    // Any exception from building the options, creating the intent or starting the activity is
    // caught and shown in a snackbar instead of propagating out of the click handler.
    try {
        val options = ScanOptions().apply {
            // The scanner prompt reuses the same string as the scan tab's title and button, so all
            // three read alike.
            setPrompt(context.getString(R.string.scan_driver_qr))
            setBeepEnabled(true)
            // No barcode image is requested, so onQrScanResult reads back only the decoded text
            // extra.
            setBarcodeImageEnabled(false)
            setOrientationLocked(true)
            setCaptureActivity(PortraitCaptureActivity::class.java)
        }
        // createScanIntent turns the options into an Intent for the configured capture activity,
        // and the StartActivityForResult contract launches that intent unchanged.
        qrLauncher.launch(options.createScanIntent(context))
    } catch (e: Exception) {
        scope.launch {
            showScanError(snackbarHostState, e)
        }
    }
}

// Dashboard row of driver statistics; when the space is narrow the tiles
// are laid out in a column of two rows instead of a single row.
@Composable
private fun DashboardStatsRow(totalDrivers: Int, safeCount: Int, warningCount: Int, criticalCount: Int) {
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // maxWidth is measured inside the 16 dp horizontal padding. For example, 380 dp of
        // available width leaves 348 dp, which selects the two-by-two layout.
        val compact = maxWidth < 360.dp
        if (compact) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Every tile gets weight 1f, so the tiles in a row share its width equally:
                    // four across in the wide layout and two across in each compact row.
                    StatsTile(Modifier.weight(1f), stringResource(R.string.stats_drivers), totalDrivers, BrandColors.primary)
                    StatsTile(Modifier.weight(1f), stringResource(R.string.stats_safe), safeCount, BrandColors.success)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    StatsTile(Modifier.weight(1f), stringResource(R.string.stats_risk), warningCount, BrandColors.warning)
                    StatsTile(Modifier.weight(1f), stringResource(R.string.stats_risk), criticalCount, BrandColors.danger)
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                StatsTile(Modifier.weight(1f), stringResource(R.string.stats_drivers), totalDrivers, BrandColors.primary)
                StatsTile(Modifier.weight(1f), stringResource(R.string.stats_safe), safeCount, BrandColors.success)
                StatsTile(Modifier.weight(1f), stringResource(R.string.stats_risk), warningCount, BrandColors.warning)
                StatsTile(Modifier.weight(1f), stringResource(R.string.stats_risk), criticalCount, BrandColors.danger)
            }
        }
    }
}

// Draws a bordered surface with an animated integer value above a smaller secondary label.
@Composable
private fun StatsTile(
    modifier: Modifier = Modifier,
    label: String,
    value: Int,
    color: Color
) {
    // When value changes, the number counts from the old value to the new one over 500 ms. On
    // first composition animateIntAsState starts at the target, so a newly shown tile does not
    // count up from zero.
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
        // The number and its label are centred horizontally so tiles of equal width line up across
        // the row.
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = animatedValue.toString(),
                color = color,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // The label is limited to one line with an ellipsis, so narrow tiles keep an equal
            // height.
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

// The driver card, which lays out its name, day counts, status chip and the animated entrance.

@Composable
private fun DriverCard(driver: Driver, position: Int, onClick: () -> Unit) {
    // Days remaining and status are derived from the whole Driver, while days used is computed
    // from driver.schengenDays alone. Each call reads today's date during this composition.
    val daysRemaining = SchengenCalculator.calculateDaysRemaining(driver, LocalDate.now())
    val status = SchengenCalculator.getStatus(daysRemaining)
    val daysUsed = SchengenCalculator.calculateDaysUsed(driver.schengenDays, LocalDate.now())

    // The when has no else branch, so it must cover every SchengenStatus value. The chosen colour
    // is then animated, so a change of status fades with a spring instead of switching at once.
    val statusColor = when (status) {
        SchengenStatus.SAFE -> BrandColors.success
        SchengenStatus.WARNING -> BrandColors.warning
        SchengenStatus.CRITICAL -> BrandColors.danger
    }
    // The avatar, its initial, the chip number and the chip background all read this one animated
    // value, so they change colour together.
    val animatedStatusColor = animateColorAsState(
        targetValue = statusColor,
        animationSpec = spring(stiffness = 200f),
        label = "statusColor"
    )

    // Staggered entry on first compose for this card instance (keyed by id).
    var visible by remember(driver.id) { mutableStateOf(false) }
    // The delay grows by 45 ms per list position and stops growing at position 8. For example,
    // position 3 waits 135 ms and position 20 waits 360 ms, so every card from position 8 onward
    // starts together. Because it is keyed on driver.id, the effect and the visible flag restart
    // only when this call site is given a different driver.
    LaunchedEffect(driver.id) {
        delay((position.coerceAtMost(8) * 45L))
        visible = true
    }
    // All three animations start from hidden values (96 % scale, fully transparent, shifted 56
    // right) and ease to rest once visible turns true. The fade is slightly shorter than the scale
    // and slide.
    val scale by animateFloatAsState(
        targetValue = if (visible) 1f else 0.96f,
        animationSpec = tween(durationMillis = 280, easing = FastOutSlowInEasing),
        label = "cardScale"
    )
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = 240, easing = androidx.compose.animation.core.LinearOutSlowInEasing),
        label = "cardAlpha"
    )
    // graphicsLayer translationX is measured in pixels, so the starting offset is 56 px whatever
    // the screen density.
    val slideX by animateFloatAsState(
        targetValue = if (visible) 0f else 56f,
        animationSpec = tween(durationMillis = 260, easing = FastOutSlowInEasing),
        label = "cardSlideX"
    )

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
        // The left block carries weight 1f and the status chip keeps its natural width, so long
        // names wrap or ellipsize instead of squeezing the chip.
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
                        // Shows the first character upper-cased; for example, "maria" gives "M",
                        // and an empty name leaves the circle blank.
                        Text(
                            text = driver.name.take(1).uppercase(),
                            color = animatedStatusColor.value,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.SansSerif
                        )
                    }
                }
                // The name may take two lines, while the counts line below is limited to one.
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
                    // Joins both counts with their localized labels into one line, such as 40 days
                    // used and 50 days left, separated by a middle dot.
                    Text(
                        text = "$daysUsed ${stringResource(R.string.days_used)} · $daysRemaining ${stringResource(R.string.days_left)}",
                        color = BrandColors.textSecondary,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.SansSerif,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // TimelineProgress is given the same two counts that the text line above
                    // shows.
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
                // The chip repeats daysRemaining in large type coloured by status. Its minimum
                // width of 88 dp keeps chips the same width when the numbers have different digit
                // counts.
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

/**
 * Collects a new driver through one of three tabs and reports the choice only through callbacks.
 * It neither writes to the repository nor hides itself, so the caller decides when it closes by
 * removing it from composition. onDismiss fires when the user swipes the sheet down or taps
 * outside it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddDriverBottomSheet(
    onDismiss: () -> Unit,
    onAddByName: (String) -> Unit,
    onAddById: (String) -> Unit,
    onScanQr: () -> Unit
) {
    // skipPartiallyExpanded = false allows the sheet to rest half-open on tall screens before it
    // is dragged fully up.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // The tab index is 0 for name, 1 for ID and 2 for QR. The name and ID texts are separate
    // states, so switching tabs keeps what was typed in the other tab until the sheet leaves
    // composition.
    var selectedAddTab by remember { mutableStateOf(0) }
    var driverName by remember { mutableStateOf("") }
    var driverId by remember { mutableStateOf("") }
    // Used to hide the keyboard when the Done key is pressed, before the text is submitted.
    val focusManager = LocalFocusManager.current

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomStart = 0.dp, bottomEnd = 0.dp),
        containerColor = BrandColors.surface,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp)
                .navigationBarsPadding()
        ) {
            // The bottom padding and navigationBarsPadding keep the buttons above the system
            // navigation bar when the sheet is fully expanded.
            Text(
                text = stringResource(R.string.add_new_driver),
                color = BrandColors.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.SansSerif,
            )
            Spacer(Modifier.height(16.dp))

            // 3-tab selector
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Pairs each label resource with its tab index. That index is what selectedAddTab
                // stores and what the when below matches.
                listOf(
                    R.string.new_driver to 0,
                    R.string.add_by_id to 1,
                    R.string.add_by_qr to 2,
                ).forEach { (labelRes, index) ->
                    val isActive = selectedAddTab == index
                    // Each tab takes an equal third of the row, and the active one is highlighted
                    // with the soft primary fill and a primary border.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { selectedAddTab = index },
                        shape = RoundedCornerShape(12.dp),
                        color = if (isActive) BrandColors.primarySoft else BrandColors.surfaceMuted,
                        border = BorderStroke(1.dp, if (isActive) BrandColors.primary else BrandColors.border),
                    ) {
                        Box(
                            modifier = Modifier.padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = stringResource(labelRes),
                                color = if (isActive) BrandColors.primary else BrandColors.textPrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // Only 0, 1 and 2 can be stored, since the tab row is the only writer and the initial
            // value is 0.
            when (selectedAddTab) {
                // Input is capped at 60 characters as it is typed, so pasting 100 characters keeps
                // the first 60. Trimming happens only on submit, so "  Ana  " is sent as "Ana".
                // The Done key does not respect the button's enabled flag, so its handler repeats
                // the blank check before calling onAddByName.
                0 -> {
                    // Tab 1: New driver by name
                    OutlinedTextField(
                        value = driverName,
                        onValueChange = { driverName = it.take(60) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Driver name") },
                        placeholder = { Text("Full name") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            focusManager.clearFocus()
                            if (driverName.isNotBlank()) onAddByName(driverName.trim())
                        }),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = BrandColors.textPrimary,
                            unfocusedTextColor = BrandColors.textPrimary,
                            focusedBorderColor = BrandColors.primary,
                            unfocusedBorderColor = BrandColors.border,
                            cursorColor = BrandColors.primary,
                            focusedLabelColor = BrandColors.primary,
                            unfocusedLabelColor = BrandColors.textSecondary,
                        ),
                    )
                    Spacer(Modifier.height(24.dp))
                    // Disabled while the name is blank and then drawn with the primary colour at
                    // half alpha. onClick repeats the blank check as well.
                    Button(
                        onClick = { if (driverName.isNotBlank()) onAddByName(driverName.trim()) },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = driverName.isNotBlank(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = BrandColors.primary,
                            disabledContainerColor = BrandColors.primary.copy(alpha = 0.5f),
                        ),
                    ) {
                        Text(stringResource(R.string.add_driver), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // Follows the same pattern as the name tab, but the input is capped at 80
                // characters and the trimmed text goes to onAddById, both from the Done key and
                // from the button.
                1 -> {
                    // Tab 2: Add by driver ID
                    OutlinedTextField(
                        value = driverId,
                        onValueChange = { driverId = it.take(80) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Driver ID") },
                        placeholder = { Text("Enter driver ID") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            focusManager.clearFocus()
                            if (driverId.isNotBlank()) onAddById(driverId.trim())
                        }),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = BrandColors.textPrimary,
                            unfocusedTextColor = BrandColors.textPrimary,
                            focusedBorderColor = BrandColors.primary,
                            unfocusedBorderColor = BrandColors.border,
                            cursorColor = BrandColors.primary,
                            focusedLabelColor = BrandColors.primary,
                            unfocusedLabelColor = BrandColors.textSecondary,
                        ),
                    )
                    Spacer(Modifier.height(24.dp))
                    Button(
                        onClick = { if (driverId.isNotBlank()) onAddById(driverId.trim()) },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = driverId.isNotBlank(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = BrandColors.primary,
                            disabledContainerColor = BrandColors.primary.copy(alpha = 0.5f),
                        ),
                    ) {
                        Text(stringResource(R.string.add_driver), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // This tab has no input field. Its button calls onScanQr directly, and the sheet
                // is not closed by that call, so the scanner opens over it.
                2 -> {
                    // Tab 3: QR scan
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Spacer(Modifier.height(16.dp))
                        Surface(
                            modifier = Modifier.size(120.dp),
                            shape = CircleShape,
                            color = BrandColors.primarySoft,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                // A decorative "QR" label in a tinted circle stands in for an icon
                                // on this tab.
                                Text(
                                    text = "QR",
                                    color = BrandColors.primary,
                                    fontSize = 32.sp,
                                    fontWeight = FontWeight.Black,
                                )
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = stringResource(R.string.scan_driver_qr),
                            color = BrandColors.textSecondary,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(24.dp))
                        Button(
                            onClick = onScanQr,
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = BrandColors.primary),
                        ) {
                            Text(stringResource(R.string.scan_driver_qr), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
