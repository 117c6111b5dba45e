package com.lanmevan.driverdayplanner.ui

import android.app.Activity
import android.content.ActivityNotFoundException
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
import androidx.core.content.ContextCompat.getString
import com.lanmevan.driverdayplanner.R
import com.lanmevan.driverdayplanner.data.AuthManager
import com.lanmevan.driverdayplanner.data.DriverRepository
import com.lanmevan.driverdayplanner.data.LanguageManager
import com.lanmevan.driverdayplanner.data.SchengenStatus
import com.lanmevan.driverdayplanner.logic.SchengenCalculator
import com.lanmevan.driverdayplanner.ui.theme.BrandColors
import java.time.LocalDate
import kotlinx.coroutines.launch

@Composable
fun DriverListScreen(
    onDriverClick: (String) -> Unit,
    onLanguageChanged: () -> Unit = {},
    onSettingsClick: () -> Unit = {}
) {
    val drivers by DriverRepository.drivers.collectAsState()
    var showAddSheet by remember { mutableStateOf(false) }
    var showLanguageSheet by remember { mutableStateOf(false) }
    // This is a plain call, not observed state. The flag shown updates only when this screen
    // recomposes, for example through onLanguageChanged.
    val currentLanguage = LanguageManager.getCurrentLanguage()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Screens narrower than 390dp count as compact, which shrinks the header sizes and hides the
    // subtitle.
    val isCompactWidth = configuration.screenWidthDp < 390
    // This caps the content width so the layout does not stretch across tablets and landscape
    // screens.
    val contentMaxWidth = if (isLandscape) 980.dp else 760.dp
    // The larger header sizes apply only in portrait on a non-compact width. Landscape and compact
    // widths both use the smaller set below.
    val headerHorizontalPadding = if (!isLandscape && !isCompactWidth) 18.dp else 14.dp
    val headerVerticalPadding = if (!isLandscape && !isCompactWidth) 10.dp else 8.dp
    val headerLogoSize = if (!isLandscape && !isCompactWidth) 52.dp else 44.dp
    val headerTitleSize = if (!isLandscape && !isCompactWidth) 21.sp else 18.sp
    val headerSubtitleSize = if (!isLandscape && !isCompactWidth) 12.sp else 10.sp
    val headerActionSize = if (!isLandscape && !isCompactWidth) 44.dp else 40.dp
    val headerFlagSize = if (!isLandscape && !isCompactWidth) 18.sp else 16.sp
    val isLoggedIn by AuthManager.isLoggedIn.collectAsState()
    // The date is captured once per recomposition so every status count is measured against the
    // same day.
    val today = LocalDate.now()
    // Each driver's days remaining is computed here and again for the critical count, on every
    // recomposition. Both passes use the same `today`, so the two counts agree.
    val warningCount = drivers.count { driver ->
        val daysLeft = SchengenCalculator.calculateDaysRemaining(driver, today)
        SchengenCalculator.getStatus(daysLeft) == SchengenStatus.WARNING
    }
    val criticalCount = drivers.count { driver ->
        val daysLeft = SchengenCalculator.calculateDaysRemaining(driver, today)
        SchengenCalculator.getStatus(daysLeft) == SchengenStatus.CRITICAL
    }
    // The warning and critical counts are subtracted from the total, and the result is clamped so
    // the safe count never goes below zero. For example, 10 drivers with 3 WARNING and 2 CRITICAL
    // gives 5 safe.
    val safeCount = (drivers.size - warningCount - criticalCount).coerceAtLeast(0)
    
    // Main container
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandColors.Background)
    ) {
        // With TopCenter alignment, the width cap centres the column when the screen is wider than
        // contentMaxWidth.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .align(Alignment.TopCenter)
                .widthIn(max = contentMaxWidth)
        ) {
            // Premium Modern Header
            Surface(
                modifier = Modifier
                    .fillMaxWidth(),
                color = BrandColors.Surface,
                shape = RoundedCornerShape(
                    bottomStart = 16.dp,
                    bottomEnd = 16.dp
                ),
                shadowElevation = 1.dp
            ) {
                // The status bar padding is applied inside the Surface, so the header colour
                // extends behind the status bar while the content stays below it.
                Column(
                    modifier = Modifier
                        .statusBarsPadding()
                        .padding(horizontal = headerHorizontalPadding, vertical = headerVerticalPadding)
                ) {
                    // SpaceBetween places the branding on the left and the actions on the right.
                    // The branding's weight lets its text ellipsize rather than push the actions
                    // off screen.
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
                            Column {
                                Text(
                                    text = stringResource(R.string.schengen_days),
                                    fontSize = headerTitleSize,
                                    fontFamily = FontFamily.SansSerif,
                                    color = BrandColors.TextPrimary,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // The subtitle is dropped on compact widths to save header space.
                                if (!isCompactWidth) {
                                    Text(
                                        text = stringResource(R.string.tracker_subtitle),
                                        fontSize = headerSubtitleSize,
                                        fontFamily = FontFamily.SansSerif,
                                        color = BrandColors.TextSecondary,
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
                                        // When logged in, tapping this badge only shows a
                                        // snackbar.
                                        if (isLoggedIn) {
                                            scope.launch {
                                                snackbarHostState.showSnackbar(
                                                    context.getString(R.string.youAreLoggedInAs),
                                                    duration = SnackbarDuration.Short
                                                )
                                            }
                                        } else {
                                            scope.launch {
                                                snackbarHostState.showSnackbar(
                                                    context.getString(R.string.youAreNotLoggedIn),
                                                    duration = SnackbarDuration.Short
                                                )
                                            }
                                            // When logged out, settings opens right away. It does
                                            // not wait for the snackbar, which runs in its own
                                            // coroutine.
                                            onSettingsClick()
                                        }
                                    },
                                shape = RoundedCornerShape(12.dp),
                                color = if (isLoggedIn) BrandColors.PrimarySoft else BrandColors.SurfaceMuted,
                                border = BorderStroke(
                                    1.dp,
                                    if (isLoggedIn) BrandColors.Primary else BrandColors.Border
                                )
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    modifier = Modifier.padding(horizontal = if (isCompactWidth) 8.dp else 12.dp, vertical = 10.dp)
                                ) {
                                    Text(
                                        text = if (isLoggedIn) {
                                            // Compact widths use the short label so the badge fits
                                            // next to the language and settings buttons.
                                            if (isCompactWidth) stringResource(R.string.settingsLoggedInShort) else stringResource(R.string.settingsLoggedIn)
                                        } else {
                                            if (isCompactWidth) stringResource(R.string.settingsLoggedOutShort) else stringResource(R.string.settingsLoggedOut)
                                        },
                                        fontSize = if (isCompactWidth) 11.sp else 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = FontFamily.SansSerif,
                                        color = if (isLoggedIn) BrandColors.Primary else BrandColors.TextSecondary,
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
                                color = BrandColors.SurfaceMuted,
                                border = BorderStroke(1.dp, BrandColors.Border)
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    Text(
                                        text = currentLanguage.flag,
                                        fontSize = headerFlagSize
                                    )
                                    Icon(
                                        imageVector = Icons.Default.Public,
                                        contentDescription = "Language",
                                        tint = BrandColors.TextSecondary,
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
                                color = BrandColors.SurfaceMuted,
                                border = BorderStroke(1.dp, BrandColors.Border)
                            ) {
                                Icon(
                                    Icons.Default.Settings,
                                    contentDescription = stringResource(R.string.settings),
                                    tint = BrandColors.Primary,
                                    modifier = Modifier.padding(10.dp)
                                )
                            }
                        }
                    }
                }
            }
            
            // The stats row appears only when there is at least one driver. The empty state below
            // stands in for it otherwise.
            if (drivers.isNotEmpty()) {
                Spacer(modifier = Modifier.height(10.dp))
                DashboardStatsRow(
                    total = drivers.size,
                    safe = safeCount,
                    warning = warningCount,
                    critical = criticalCount
                )
                Spacer(modifier = Modifier.height(6.dp))
            }

            if (drivers.isEmpty()) {
                // Empty state with illustration
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Surface(
                            modifier = Modifier.size(120.dp),
                            shape = CircleShape,
                            color = BrandColors.Primary.copy(alpha = 0.1f)
                        ) {
                            Icon(
                                Icons.Default.People,
                                contentDescription = null,
                                tint = BrandColors.Primary.copy(alpha = 0.6f),
                                modifier = Modifier.padding(24.dp)
                            )
                        }
                        Spacer(modifier = Modifier.height(24.dp))
                        Text(
                            text = stringResource(R.string.no_drivers_yet),
                            fontFamily = FontFamily.SansSerif,
                            fontSize = 20.sp,
                            color = BrandColors.TextPrimary,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.add_first_driver),
                            fontFamily = FontFamily.SansSerif,
                            fontSize = 14.sp,
                            color = BrandColors.TextSecondary,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentPadding = PaddingValues(
                        horizontal = 16.dp,
                        vertical = 12.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keying by driver.id keeps each card's state with its driver when the list
                    // changes. Compose's lazy lists reject duplicate keys, so ids must be unique.
                    itemsIndexed(drivers, key = { _, driver -> driver.id }) { _, driver ->
                        DriverCard(
                            driver = driver,
                            onClick = { onDriverClick(driver.id) }
                        )
                    }
                    
                    // Bottom spacing for FAB
                    item {
                        // This extra space at the end lets the last card scroll clear of the
                        // floating add button.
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

        // The button shrinks to 0.96 scale while the add sheet is open and springs back to full
        // size when it closes.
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
            containerColor = BrandColors.Primary,
            contentColor = Color.White
        ) {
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

    // This launcher sits outside the `if (showAddSheet)` block, so it stays registered whether or
    // not the sheet is showing. A scan result can still be delivered after the sheet has closed.
    val addDriverActivityResult = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The scan result must be a String extra named SCAN_RESULT. If it is missing or of
                // another type, the callback returns quietly with no snackbar. The scanned code is
                // used as both the name and the token.
                val code = result.data?.extras?.get("SCAN_RESULT") as? String ?: return@rememberLauncherForActivityResult
                scope.launch {
                    DriverRepository.addDriver(
                        name = code,
                        driverToken = code,
                        onResult = {
                            scope.launch {
                                // showSnackbar suspends until the snackbar is dismissed. The sheet
                                // therefore closes only after the short snackbar has gone, not at
                                // the moment the driver is added.
                                snackbarHostState.showSnackbar(
                                    getString(context, R.string.driverAdded),
                                    duration = SnackbarDuration.Short
                                )
                                // The sheet is closed only on success. On error it stays open so
                                // the user can try again.
                                showAddSheet = false
                            }
                        },
                        onError = {
                            scope.launch {
                                snackbarHostState.showSnackbar(
                                    getString(context, R.string.subscriptionError),
                                    duration = SnackbarDuration.Short
                                )
                            }
                        }
                    )
                }
            } else {
                // Any result other than RESULT_OK, including the user backing out of the scanner,
                // shows the scan error.
                scope.launch {
                    snackbarHostState.showSnackbar(
                        getString(context, R.string.errorWhileScanningTheQRCode),
                        duration = SnackbarDuration.Short
                    )
                }
            }
        }
    )
    
    // Modern bottom sheet for adding driver
    if (showAddSheet) {
        AddDriverBottomSheet(
            onDismiss = { showAddSheet = false },
            onAddDriver = { usernameOrEmail ->
                // Add driver with token (username or email as entered)
                scope.launch {
                    DriverRepository.addDriver(
                        name = usernameOrEmail,
                        driverToken = usernameOrEmail,
                        onResult = { 
                            scope.launch {
                                snackbarHostState.showSnackbar(
                                    getString(context, R.string.driverAdded),
                                    duration = SnackbarDuration.Short
                                )
                                // As in the scan path, this line runs only after the success
                                // snackbar has been dismissed.
                                showAddSheet = false  // Close sheet only on success
                            }
                        },
                        onError = {
                            scope.launch {
                                snackbarHostState.showSnackbar(
                                    getString(context, R.string.subscriptionError),
                                    duration = SnackbarDuration.Short
                                )
                            }
                        }
                    )
                }
            },
            onAddDriverByEmail = { rawEmail ->
                // Look the driver up by email before adding
                scope.launch {
                    // This lookup reports failures through onError with the driverAddFailed
                    // message. A null result is handled below as driver not found.
                    val localResult = DriverRepository.getDriverByEmailLocal(
                        email = rawEmail,
                        onError = {
                            scope.launch {
                                snackbarHostState.showSnackbar(
                                    getString(context, R.string.driverAddFailed),
                                    duration = SnackbarDuration.Short
                                )
                            }
                        }
                    )
                    
                    if (localResult != null) {
                        // The driver found by email is added under its own name and id as the
                        // token, and is not made active. No onResult or onError is passed, so the
                        // success snackbar below follows this call directly.
                        DriverRepository.addDriver(
                            name = localResult.name,
                            driverToken = localResult.id,
                            makeDriverActive = false
                        )
                        snackbarHostState.showSnackbar(
                            getString(context, R.string.driverAdded),
                            duration = SnackbarDuration.Short
                        )
                        // The sheet closes only after the success snackbar has been dismissed,
                        // because showSnackbar suspends until then.
                        showAddSheet = false
                    } else {
                        // A null lookup result shows driver not found and leaves the sheet open.
                        snackbarHostState.showSnackbar(
                            getString(context, R.string.driverNotFound),
                            duration = SnackbarDuration.Short
                        )
                    }
                }
            },
            onScanQr = {
                // Launch QR scanner via intent
                try {
                    // If no activity can handle the intent, launching throws
                    // ActivityNotFoundException. That case is caught and shown with the same scan
                    // error as a failed scan.
                    addDriverActivityResult.launch(Intent(context, QRCodeActivity::class.java))
                } catch (e: ActivityNotFoundException) {
                    scope.launch {
                        snackbarHostState.showSnackbar(
                            getString(context, R.string.errorWhileScanningTheQRCode),
                            duration = SnackbarDuration.Short
                        )
                    }
                }
            }
        )
    }
    
    // Language selector sheet
    if (showLanguageSheet) {
        // Closing and changing the language are separate callbacks. This screen forwards the
        // change to its caller.
        LanguageSelectorSheet(
            onDismiss = { showLanguageSheet = false },
            onLanguageChanged = onLanguageChanged
        )
    }

    SnackbarHost(
        hostState = snackbarHostState,
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        snackbar = { data ->
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = BrandColors.TextPrimary,
                contentColor = BrandColors.SurfaceLight
            ) {
                // Messages are limited to two lines, and longer text ends in an ellipsis.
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
