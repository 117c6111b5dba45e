/*
 * Requests an email code for the typed address off the main thread and, on success, remembers the
 * trimmed address and switches to tab 1.
 */
package com.lanmevan.driverdayplanner.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendVerificationEmail(
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    email: MutableState<String>,
    verifyEmail: MutableState<String>,
    regPassword: MutableState<String>,
    selectedTab: MutableState<Int>
) {
    loading.value = true
    error.value = ""
    val res = withContext(Dispatchers.IO) { requestEmailCode(email.value) }
    if (res.getBoolean("success")) {
        // Remember the address the code was sent to
        verifyEmail.value = email.value.trim()
        // Clears any earlier registration password so the next step starts empty.
        regPassword.value = ""
        selectedTab.value = 1
    } else {
        error.value = res.optString("error", "Failed to send code")
    }
    // Loading ends after both success and failure replies.
    loading.value = false
}
