/*
 * Logs a driver in with a code and PIN held in Compose state. The API call runs on the IO
 * dispatcher. On success the token and user go to AuthManager; on failure the server's error goes
 * into the error state.
 */
package com.lanmevan.driverdayplanner.ui

import com.lanmevan.driverdayplanner.data.ApiClient
import com.lanmevan.driverdayplanner.data.AuthManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun driverPinLogin(
    onLoginSuccess: () -> Unit,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    driverCode: androidx.compose.runtime.MutableState<String>,
    driverPIN: androidx.compose.runtime.MutableState<String>,
) {
    loading.value = true; error.value = ""
    val r = withContext(Dispatchers.IO) {
        // The code is trimmed and upper-cased, so " ab12 " is sent as "AB12"; the PIN is only
        // trimmed.
        ApiClient.driverPinLogin(driverCode.value.trim().uppercase(), driverPIN.value.trim())
    }
    if (r.getBoolean("success")) {
        AuthManager.login(r.getString("token"), r.getJSONObject("user"))
        onLoginSuccess()
    } else {
        error.value = r.optString("error","Login failed")
    }
    loading.value = false
}
