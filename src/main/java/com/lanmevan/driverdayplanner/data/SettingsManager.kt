/*
 * Keeps notification switches as observable StateFlows backed by a private SharedPreferences file.
 * Each flow starts with a hard-coded default, and init must be called with a Context to open the
 * file and replace those defaults with stored values. Each setter updates its flow first and then
 * writes its key with apply. Before init, prefs is null, so setters change only the in-memory
 * value and nothing is persisted.
 */
package com.lanmevan.driverdayplanner.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Gestor de configuración de notificaciones.
 * Persiste las preferencias del usuario con SharedPreferences.
 */
object SettingsManager {

    private const val PREFS_NAME = "schengen_settings"
    private const val KEY_NOTIFICATIONS_ENABLED = "notifications_enabled"
    private const val KEY_NOTIFY_WARNING = "notify_warning"
    private const val KEY_NOTIFY_CRITICAL = "notify_critical"
    private const val KEY_NOTIFY_DAILY = "notify_daily"
    private const val KEY_NOTIFY_ENTRY = "notify_entry"

    /**
     * Stays null until init runs; every use goes through safe calls, so storage reads and writes
     * before init are silent no-ops.
     */
    private var prefs: SharedPreferences? = null

    // Estado de configuración
    private val _notificationsEnabled = MutableStateFlow(true)
    val notificationsEnabled: StateFlow<Boolean> = _notificationsEnabled.asStateFlow()

    private val _notifyWarning = MutableStateFlow(true)
    val notifyWarning: StateFlow<Boolean> = _notifyWarning.asStateFlow()

    private val _notifyCritical = MutableStateFlow(true)
    val notifyCritical: StateFlow<Boolean> = _notifyCritical.asStateFlow()

    /**
     * Daily is the only switch off by default, and loadSettings uses the same false, so change
     * both together.
     */
    private val _notifyDaily = MutableStateFlow(false)
    val notifyDaily: StateFlow<Boolean> = _notifyDaily.asStateFlow()

    private val _notifyEntry = MutableStateFlow(true)
    val notifyEntry: StateFlow<Boolean> = _notifyEntry.asStateFlow()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadSettings()
    }

    /**
     * Uses the same defaults as the initial flow values, so a key never written leaves its flow at
     * the default.
     */
    private fun loadSettings() {
        prefs?.let {
            _notificationsEnabled.value = it.getBoolean(KEY_NOTIFICATIONS_ENABLED, true)
            _notifyWarning.value = it.getBoolean(KEY_NOTIFY_WARNING, true)
            _notifyCritical.value = it.getBoolean(KEY_NOTIFY_CRITICAL, true)
            _notifyDaily.value = it.getBoolean(KEY_NOTIFY_DAILY, false)
            _notifyEntry.value = it.getBoolean(KEY_NOTIFY_ENTRY, true)
        }
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        _notificationsEnabled.value = enabled
        // apply writes in the background, but the flow already holds the new value, so observers
        // see it before the write finishes.
        prefs?.edit()?.putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled)?.apply()
    }

    fun setNotifyWarning(enabled: Boolean) {
        _notifyWarning.value = enabled
        prefs?.edit()?.putBoolean(KEY_NOTIFY_WARNING, enabled)?.apply()
    }

    fun setNotifyCritical(enabled: Boolean) {
        _notifyCritical.value = enabled
        prefs?.edit()?.putBoolean(KEY_NOTIFY_CRITICAL, enabled)?.apply()
    }

    fun setNotifyDaily(enabled: Boolean) {
        _notifyDaily.value = enabled
        prefs?.edit()?.putBoolean(KEY_NOTIFY_DAILY, enabled)?.apply()
    }

    fun setNotifyEntry(enabled: Boolean) {
        _notifyEntry.value = enabled
        prefs?.edit()?.putBoolean(KEY_NOTIFY_ENTRY, enabled)?.apply()
    }
}
