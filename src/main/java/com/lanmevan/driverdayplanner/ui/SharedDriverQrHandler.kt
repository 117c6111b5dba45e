/*
 * Turns a scanned QR payload into a saved shared driver. It reads `driver_id` from JSON text or
 * else uses the raw text, fetches that driver through `ApiClient`, stores it with
 * `DriverRepository`, and reports the outcome in a snackbar.
 */
package com.lanmevan.driverdayplanner.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanmevan.driverdayplanner.R
import com.lanmevan.driverdayplanner.data.ApiClient
import com.lanmevan.driverdayplanner.data.DriverRepository
import org.json.JSONObject

suspend fun handleSharedDriverQr(raw: String, snackbarHostState: SnackbarHostState, context: Context, showAddSheet: MutableState<Boolean>) {
    try {
        // Non-JSON text makes the `JSONObject` constructor throw, which sends control to the catch
        // block; `optString` gives an empty string when the key is absent.
        val sharedId = JSONObject(raw).optString("driver_id")
        val driverId = if (sharedId.isBlank()) raw else sharedId
        val res = ApiClient.getSharedDriver(driverId)
        showSharedDriverResult(res, snackbarHostState, context, showAddSheet)
    } catch (e: Exception) {
        // Any failure above falls back to treating the scanned text itself as the driver id
        val res = ApiClient.getSharedDriver(raw)
        showSharedDriverResult(res, snackbarHostState, context, showAddSheet)
    }
}

private suspend fun showSharedDriverResult(res: JSONObject, snackbarHostState: SnackbarHostState, context: Context, showAddSheet: MutableState<Boolean>) {
    // If `success` is missing, `getBoolean` throws; inside the try, that exception triggers the
    // catch block's second lookup with the raw text.
    if (!res.getBoolean("success") || !res.has("driver")) { snackbarHostState.showSnackbar(context.getString(R.string.driver_not_found)); return }
    // A false return is reported as the driver already being added.
    if (!DriverRepository.addSharedDriver(res.getJSONObject("driver"))) { snackbarHostState.showSnackbar(context.getString(R.string.driver_already_added)); return }
    // The add sheet is closed only after a successful add.
    showAddSheet.value = false; snackbarHostState.showSnackbar(context.getString(R.string.driver_added))
}
