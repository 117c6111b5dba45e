/*
 * Keeps a sign-in session (a token plus the user's id, name, email, role and driver code) in
 * private SharedPreferences and mirrors it in three StateFlows for observers. init must run first:
 * it loads or creates a per-install device UUID and restores the session from stored values. login
 * and logout write or remove the stored keys and then update the flows, and logout also switches
 * to guest mode.
 */
package com.lanmevan.driverdayplanner.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object AuthManager {
    private const val PREFS_NAME = "auth_prefs"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_NAME = "user_name"
    private const val KEY_USER_EMAIL = "user_email"
    private const val KEY_USER_ROLE = "user_role"
    private const val KEY_USER_DRIVER_CODE = "user_driver_code"
    private const val KEY_DEVICE_UUID = "device_uuid"

    /**
     * Null until init runs, so earlier reads return null or defaults and writes are silently
     * dropped.
     */
    private var prefs: SharedPreferences? = null

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _isGuestMode = MutableStateFlow(false)
    val isGuestMode: StateFlow<Boolean> = _isGuestMode.asStateFlow()

    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Ensure device UUID exists
        var uuid = prefs?.getString(KEY_DEVICE_UUID, null)
        // A missing or blank id is replaced by a new random UUID and saved; logout never removes
        // this key, so it survives sign-out.
        if (uuid.isNullOrBlank()) {
            uuid = UUID.randomUUID().toString()
            prefs?.edit()?.putString(KEY_DEVICE_UUID, uuid)?.apply()
        }

        val token = prefs?.getString(KEY_TOKEN, null)
        val id = prefs?.getString(KEY_USER_ID, null) ?: ""
        val name = prefs?.getString(KEY_USER_NAME, null) ?: ""
        val email = prefs?.getString(KEY_USER_EMAIL, null) ?: ""
        val role = prefs?.getString(KEY_USER_ROLE, null) ?: "driver"
        val driverCode = prefs?.getString(KEY_USER_DRIVER_CODE, null) ?: ""

        // Only a non-blank token decides the session; missing profile fields fall back to empty
        // strings, and role falls back to "driver".
        if (!token.isNullOrBlank()) {
            _isLoggedIn.value = true
            _isGuestMode.value = false
            _currentUser.value = User(id, name, email, role, driverCode)
        } else {
            _isLoggedIn.value = false
            _isGuestMode.value = true
        }
    }

    /**
     * Returns an empty string if init has not run.
     */
    fun getDeviceUUID(): String {
        return prefs?.getString(KEY_DEVICE_UUID, "") ?: ""
    }

    fun setGuestMode(guest: Boolean) {
        _isGuestMode.value = guest
    }

    fun silentLoginFromLink(token: String, user: JSONObject) {
        login(token, user)
        _isGuestMode.value = false
    }

    /**
     * Missing JSON fields become empty strings, except role, which defaults to "driver". Guest
     * mode is left as it was; silentLoginFromLink clears it after this call.
     */
    fun login(token: String, user: JSONObject) {
        val id = user.optString("id", "")
        val name = user.optString("name", "")
        val email = user.optString("email", "")
        val role = user.optString("role", "driver")
        val driverCode = user.optString("driver_code", "")

        prefs?.edit()?.apply {
            putString(KEY_TOKEN, token)
            putString(KEY_USER_ID, id)
            putString(KEY_USER_NAME, name)
            putString(KEY_USER_EMAIL, email)
            putString(KEY_USER_ROLE, role)
            putString(KEY_USER_DRIVER_CODE, driverCode)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            apply()
        }

        _isLoggedIn.value = true
        _currentUser.value = User(id, name, email, role, driverCode)
    }

    /**
     * Clears the token and profile keys but keeps the device UUID.
     */
    fun logout() {
        prefs?.edit()?.apply {
            remove(KEY_TOKEN)
            remove(KEY_USER_ID)
            remove(KEY_USER_NAME)
            remove(KEY_USER_EMAIL)
            remove(KEY_USER_ROLE)
            remove(KEY_USER_DRIVER_CODE)
            apply()
        }

        _isLoggedIn.value = false
        _isGuestMode.value = true
        _currentUser.value = null
    }

    fun getToken(): String? {
        return prefs?.getString(KEY_TOKEN, null)
    }
}
