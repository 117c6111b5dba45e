/*
 * Resets the password with the emailed code on the IO dispatcher and, on success, logs in with the
 * returned token and user before calling the success callback.
 */
package com.lanmevan.driverdayplanner.ui

import androidx.compose.runtime.MutableState
import com.lanmevan.driverdayplanner.data.ApiClient
import com.lanmevan.driverdayplanner.data.AuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resetPassword(
    onLoginSuccess: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    verifyEmail: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    regPassword: MutableState<String>
) {
    loading.value = true
    error.value = ""
    // The code is trimmed before sending, while the address and new password go as stored.
    val res = withContext(Dispatchers.IO) {
        ApiClient.resetPassword(
            verifyEmail.value,
            code.value.trim(),
            password.value
        )
    }
    if (res.getBoolean("success")) {
        val token = res.getString("token")
        val user = res.getJSONObject("user")
        AuthManager.login(token, user)
        // Only the stored address and registration password are cleared here.
        verifyEmail.value = ""
        regPassword.value = ""
        onLoginSuccess()
    } else {
        // Falls back to a fixed message when the reply carries no error text.
        error.value = res.optString("error", "Reset failed")
    }
    loading.value = false
}
