/*
 * Reuses the barcode scanner's capture screen but keeps it fixed in portrait.
 */
package com.lanmevan.driverdayplanner.ui

import android.content.pm.ActivityInfo
import android.os.Bundle

import com.journeyapps.barcodescanner.CaptureActivity

/** CaptureActivity locked to portrait orientation. */
class PortraitCaptureActivity : CaptureActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, so portrait is requested again after the activity is recreated.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
