/*
 * Verifies the trimmed code for the stored address through ApiClient and returns its JSON reply.
 */
package com.lanmevan.driverdayplanner.ui

import androidx.compose.runtime.MutableState
import com.lanmevan.driverdayplanner.data.ApiClient
import org.json.JSONObject

internal suspend fun verifyCode(
    verifyEmail: MutableState<String>,
    code: MutableState<String>
): JSONObject = ApiClient.verify(verifyEmail.value, code.value.trim())
