/*
 * Sends each action as one JSON POST to a single endpoint and returns the parsed JSON reply. Every
 * public method builds an object holding an `action` field plus its own parameters, turns it into
 * a string, and hands it to the private post helper, which runs the request on the IO dispatcher.
 * Exceptions raised while making the request become an object with success false and an error
 * message, so callers read failures in the same shape as server replies. No state is kept between
 * calls, and the address is read again from the system property on each request.
 */
package com.lanmevan.driverdayplanner.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApiClient {

    /** The server's address; the system property `driverdayplanner.api_url` points it elsewhere. */
    private val API_URL: String
        get() = System.getProperty("driverdayplanner.api_url") ?: "https://planner-api.example/api.php"

    /**
     * Opens a new connection for each call, with 15-second connect and read timeouts. The body is
     * written as UTF-8 before the status is read, and reading responseCode is what completes the
     * exchange.
     */
    private suspend fun post(action: String, body: String): JSONObject =
        withContext(Dispatchers.IO) {
            try {
                val conn = (URL(API_URL).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                    doInput = true
                    connectTimeout = 15_000
                    readTimeout = 15_000
                }
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

                val responseCode = conn.responseCode
                // A status outside 2xx reads errorStream, so a JSON error body from the server
                // still reaches the caller. errorStream can be null, which the fallback below
                // handles.
                val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
                // Without a readable body, report the HTTP status as a failure response
                val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    ?: "{\"success\":false,\"error\":\"HTTP $responseCode\"}"

                // A reply that is not valid JSON throws here, and the catch below turns it into a
                // failure object.
                JSONObject(response)
            } catch (e: Exception) {
                // For example, an unreachable host yields success false with the exception's
                // message, or "Network error" when that message is null.
                JSONObject().put("success", false).put("error", e.message ?: "Network error")
            }
        }

    suspend fun loginPassword(email: String, password: String): JSONObject {
        val body = JSONObject().apply {
            put("action", "login_password")
            put("email", email)
            put("password", password)
        }.toString()
        return post("login_password", body)
    }

    /**
     * The role is "driver" when the caller leaves it out.
     */
    suspend fun registerPassword(name: String, email: String, password: String, role: String = "driver"): JSONObject {
        val body = JSONObject().apply {
            put("action", "register_password")
            put("name", name)
            put("email", email)
            put("password", password)
            put("role", role)
        }.toString()
        return post("register_password", body)
    }

    /**
     * Sends no password, unlike registerPassword. The role default is the same.
     */
    suspend fun register(name: String, email: String, role: String = "driver"): JSONObject {
        val body = JSONObject().apply {
            put("action", "register")
            put("name", name)
            put("email", email)
            put("role", role)
        }.toString()
        return post("register", body)
    }

    suspend fun verify(email: String, code: String): JSONObject {
        val body = JSONObject().apply {
            put("action", "verify")
            put("email", email)
            put("code", code)
        }.toString()
        return post("verify", body)
    }

    suspend fun requestReset(email: String): JSONObject {
        val body = JSONObject().apply {
            put("action", "request_password_reset")
            put("email", email)
        }.toString()
        return post("request_password_reset", body)
    }

    /**
     * The reset code and new password travel together in one request, keyed by email.
     */
    suspend fun resetPassword(email: String, code: String, newPassword: String): JSONObject {
        val body = JSONObject().apply {
            put("action", "reset_password")
            put("email", email)
            put("code", code)
            put("new_password", newPassword)
        }.toString()
        return post("reset_password", body)
    }

    /**
     * Both payloads are put as plain strings, so they travel as JSON-encoded text inside the body
     * rather than as nested objects.
     */
    suspend fun syncData(token: String, driversJson: String, settingsJson: String): JSONObject {
        val body = JSONObject().apply {
            put("action", "sync_data")
            put("token", token)
            put("drivers", driversJson)
            put("settings", settingsJson)
        }.toString()
        return post("sync_data", body)
    }

    /**
     * Sends only the token. Reading the returned fields is left to the caller.
     */
    suspend fun getData(token: String): JSONObject {
        val body = JSONObject().apply {
            put("action", "get_data")
            put("token", token)
        }.toString()
        return post("get_data", body)
    }

    suspend fun driverQrLogin(qrToken: String): JSONObject {
        val body = JSONObject().apply {
            put("action", "driver_qr_login")
            put("qr_token", qrToken)
        }.toString()
        return post("driver_qr_login", body)
    }

    /**
     * The driver code and PIN go in one request, separate from the email-based login.
     */
    suspend fun driverPinLogin(driverCode: String, pin: String): JSONObject {
        val body = JSONObject().apply {
            put("action", "driver_pin_login")
            put("driver_code", driverCode)
            put("pin", pin)
        }.toString()
        return post("driver_pin_login", body)
    }

    /**
     * Both this call and driverAutoLogin send only the device UUID under the key device_uuid. They
     * differ only in their action name.
     */
    suspend fun checkDeviceStatus(deviceUUID: String): JSONObject {
        val body = JSONObject().apply {
            put("action", "check_device_status")
            put("device_uuid", deviceUUID)
        }.toString()
        return post("check_device_status", body)
    }

    suspend fun driverAutoLogin(deviceUUID: String): JSONObject {
        val body = JSONObject().apply {
            put("action", "driver_auto_login")
            put("device_uuid", deviceUUID)
        }.toString()
        return post("driver_auto_login", body)
    }

    suspend fun getSharedDriver(driverId: String): JSONObject {
        val body = JSONObject().apply {
            put("action", "get_shared_driver")
            put("driver_id", driverId)
        }.toString()
        return post("get_shared_driver", body)
    }
}
