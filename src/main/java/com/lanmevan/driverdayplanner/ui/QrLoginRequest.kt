/*
 * Passes a scanned QR token straight to the API's driver QR login.
 */
package com.lanmevan.driverdayplanner.ui

import com.lanmevan.driverdayplanner.data.ApiClient

suspend fun qrLoginRequest(qrToken: String): org.json.JSONObject = ApiClient.driverQrLogin(qrToken)
