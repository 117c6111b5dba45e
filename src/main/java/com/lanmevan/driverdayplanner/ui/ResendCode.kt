/*
 * Resends a verification code by repeating the registration call on the IO dispatcher for the
 * entered email and role, and reports the outcome through the error state.
 */
package com.lanmevan.driverdayplanner.ui

import com.lanmevan.driverdayplanner.data.ApiClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun resendCode(
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    verifyEmail: androidx.compose.runtime.MutableState<String>,
    role: androidx.compose.runtime.MutableState<String>,
) {
    loading.value = true; error.value = ""
    // The name is the text before "@"; input like "@host" leaves it blank, so "User" is used.
    val name = verifyEmail.value.substringBefore("@").ifBlank { "User" }
    val res = withContext(Dispatchers.IO) { ApiClient.register(name, verifyEmail.value, role.value) }
    if (res.getBoolean("success")) error.value = "Code resent" else error.value = res.optString("error","Failed to resend")
    loading.value = false
}
