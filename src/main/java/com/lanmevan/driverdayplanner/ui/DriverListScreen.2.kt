package com.lanmevan.driverdayplanner.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.journeyapps.barcodescanner.ScanOptions
import com.lanmevan.driverdayplanner.R
import com.lanmevan.driverdayplanner.data.Driver
import com.lanmevan.driverdayplanner.data.DriverRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readDrivers(drivers: State<List<Driver>>): List<Driver> = drivers.value

private fun MutableState<Boolean>.readShowAddSheet(): Boolean = value

private fun MutableState<Boolean>.setShowAddSheet(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.setShowLanguageSheet(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readShowLanguageSheet(): Boolean = value

private fun State<Boolean>.readIsLoggedIn(): Boolean = value

private fun State<Float>.readFabScale(): Float = value

private fun onQrScanResult(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: Context,
    showAddSheet: MutableState<Boolean>,
    result: ActivityResult,
) {
    // A cancelled or failed scan returns a non-OK result code and is dropped without any message.
    if (result.resultCode != android.app.Activity.RESULT_OK) return
    // A missing intent or extra becomes an empty string, and trimming makes whitespace-only codes
    // blank, so both are skipped below.
    val raw = result.data?.getStringExtra("SCAN_RESULT")?.trim().orEmpty()
    if (raw.isNotBlank()) {
        scope.launch {
            handleScannedCode(raw, snackbarHostState, context, showAddSheet)
        }
    }
}

private fun onAddDriver(
    scope: CoroutineScope,
    showAddSheet: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    context: Context,
    name: String,
) {
    val created = DriverRepository.addDriver(name)
    // The add sheet closes only when addDriver returns true; otherwise it stays open and the
    // failure is reported in a snackbar.
    if (created) {
        showAddSheet.setShowAddSheet(false)
    } else {
        scope.launch {
            showAddDriverFailed(snackbarHostState, context)
        }
    }
}

private fun onDriverSelected(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: Context,
    showAddSheet: MutableState<Boolean>,
    driverId: String,
) {
    scope.launch {
        handleDriverSelected(driverId, snackbarHostState, context, showAddSheet)
    }
}

private fun launchQrScanner(
    qrLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    // Any exception from building the scan intent or launching it is shown in a snackbar instead
    // of propagating to the caller.
    try {
        val options = ScanOptions().apply {
            setPrompt(context.getString(R.string.scan_driver_qr))
            setBeepEnabled(true)
            setBarcodeImageEnabled(false)
            // The locked orientation pairs with the portrait capture activity set below.
            setOrientationLocked(true)
            setCaptureActivity(PortraitCaptureActivity::class.java)
        }
        qrLauncher.launch(options.createScanIntent(context))
    } catch (e: Exception) {
        scope.launch {
            showScanError(snackbarHostState, e)
        }
    }
}
