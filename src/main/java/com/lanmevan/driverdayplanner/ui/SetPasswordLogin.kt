/*
 * Completes sign-up in two steps on the IO dispatcher: it verifies the entered code for the email,
 * then registers the password and role. Success stores the token and user through AuthManager and
 * calls onLoginSuccess.
 */
package com.lanmevan.driverdayplanner.ui

import com.lanmevan.driverdayplanner.data.AuthManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun setPasswordLogin(
    onLoginSuccess: () -> Unit,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    verifyEmail: androidx.compose.runtime.MutableState<String>,
    code: androidx.compose.runtime.MutableState<String>,
    regPassword: androidx.compose.runtime.MutableState<String>,
    role: androidx.compose.runtime.MutableState<String>,
) {
    loading.value = true; error.value = ""
    val verification = withContext(Dispatchers.IO) { verifyCode(verifyEmail, code) }
    if (verification.getBoolean("success")) {
        // Same name rule as resendCode: the text before "@", else "User".
        val name = verifyEmail.value.substringBefore("@").ifBlank { "User" }
        // Registration runs only after verification succeeds; otherwise the verification error, or
        // "Invalid code", is shown.
        val reg = withContext(Dispatchers.IO) { registerPassword(name, verifyEmail, regPassword, role) }
        if (reg.getBoolean("success")) {
            AuthManager.login(reg.getString("token"), reg.getJSONObject("user"))
            onLoginSuccess()
        } else error.value = reg.optString("error","Failed to set password")
    } else error.value = verification.optString("error","Invalid code")
    loading.value = false
}
