/*
 * Registers an account by reading the email, password and role from shared Compose state, passing
 * them with the name to ApiClient and returning its JSON reply.
 */
package com.lanmevan.driverdayplanner.ui

import androidx.compose.runtime.MutableState
import com.lanmevan.driverdayplanner.data.ApiClient
import org.json.JSONObject

internal suspend fun registerPassword(
    name: String,
    verifyEmail: MutableState<String>,
    regPassword: MutableState<String>,
    role: MutableState<String>
): JSONObject = ApiClient.registerPassword(
    name = name,
    email = verifyEmail.value,
    password = regPassword.value,
    role = role.value
)
