/*
 * Keeps the app's list of drivers and their Schengen days in a StateFlow, saves it as JSON in
 * SharedPreferences, and pushes it to a server. Every editing method changes the flow first and
 * then calls saveDrivers, which writes the list and schedules a delayed upload. pullFromServer
 * merges remote drivers into the local list, then applies the remote settings to SettingsManager
 * and LanguageManager. Export, import and shared-driver entry points use the same id/name/days
 * JSON shape. init must run before any write, because until then prefs is null and nothing is
 * persisted.
 */
package com.lanmevan.driverdayplanner.data

import android.content.Context
import android.content.SharedPreferences
import com.lanmevan.driverdayplanner.logic.SchengenCalculator
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

object DriverRepository {
    private const val PREFS_NAME = "schengen_drivers"
    private const val KEY_DRIVERS = "drivers_data"
    private const val EXPORT_SCHEMA_VERSION = 1

    /**
     * Null until init; every later read and write goes through a safe call, so before init they
     * silently do nothing.
     */
    private var prefs: SharedPreferences? = null

    private val _drivers = MutableStateFlow<List<Driver>>(emptyList())
    val drivers: StateFlow<List<Driver>> = _drivers.asStateFlow()

    private val dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadDrivers()
    }

    /**
     * Any missing key or bad date throws and ends the whole load, so _drivers keeps its previous
     * value (the empty list at startup) rather than a partial list.
     */
    private fun loadDrivers() {
        val p = prefs ?: return
        val jsonStr = p.getString(KEY_DRIVERS, null) ?: return
        
        try {
            val array = JSONArray(jsonStr)
            val driverList = mutableListOf<Driver>()
            
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val id = obj.getString("id")
                val name = obj.getString("name")
                val daysArray = obj.getJSONArray("days")
                
                val daysSet = mutableSetOf<LocalDate>()
                for (j in 0 until daysArray.length()) {
                    val dateStr = daysArray.getString(j)
                    daysSet.add(LocalDate.parse(dateStr, dateFormatter))
                }
                
                driverList.add(Driver(id, name, daysSet))
            }
            _drivers.value = driverList
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Holds the one pending upload; a new save cancels it, so at most one delayed sync is waiting
     * at a time.
     */
    private var debounceSyncJob: Job? = null
    /**
     * SupervisorJob keeps one failed sync from cancelling the scope, so later saves can still
     * launch uploads.
     */
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Persists the current flow value and then restarts the 1500 ms timer. If saves come at 0, 400
     * and 900 ms, the first two timers are cancelled and only one upload runs, at about 2400 ms.
     */
    private fun saveDrivers() {
        val currentDrivers = _drivers.value
        // The written days come from SchengenCalculator.deduplicateDays, but the flow itself keeps
        // the unprocessed sets.
        val cleanDrivers = currentDrivers.map { driver ->
            driver.copy(schengenDays = SchengenCalculator.deduplicateDays(driver.schengenDays))
        }
        val array = JSONArray()
        cleanDrivers.forEach { driver ->
            val obj = JSONObject()
            obj.put("id", driver.id)
            obj.put("name", driver.name)
            
            val daysArray = JSONArray()
            driver.schengenDays.forEach { date ->
                daysArray.put(date.format(dateFormatter))
            }
            obj.put("days", daysArray)
            array.put(obj)
        }
        prefs?.edit()?.putString(KEY_DRIVERS, array.toString())?.apply()

        // Debounce sync for 1500ms
        debounceSyncJob?.cancel()
        debounceSyncJob = repoScope.launch {
            kotlinx.coroutines.delay(1500L)
            syncToServer()
        }
    }

    /**
     * Returns without network work when there is no token. Otherwise it uploads the current
     * drivers and two settings on the IO dispatcher. Errors are only printed, so callers cannot
     * tell whether the upload succeeded.
     */
    suspend fun syncToServer() {
        val token = AuthManager.getToken() ?: return
        withContext(Dispatchers.IO) {
            try {
                // Serialize drivers
                val currentDrivers = _drivers.value
                val array = JSONArray()
                currentDrivers.forEach { driver ->
                    val obj = JSONObject()
                    obj.put("id", driver.id)
                    obj.put("name", driver.name)
                    val daysArray = JSONArray()
                    driver.schengenDays.forEach { date ->
                        daysArray.put(date.format(dateFormatter))
                    }
                    obj.put("days", daysArray)
                    array.put(obj)
                }
                
                // Preferences
                val settings = JSONObject()
                settings.put("notificationsEnabled", SettingsManager.notificationsEnabled.value)
                settings.put("language", LanguageManager.currentLanguage.value)
                
                ApiClient.syncData(token, array.toString(), settings.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The first value of the result is true only when the server reported success and parsing
     * finished. The second value is true when a different, non-blank language was applied. Any
     * exception yields (false, false), even if the drivers were already merged and saved.
     */
    suspend fun pullFromServer(): Pair<Boolean, Boolean> {
        val token = AuthManager.getToken() ?: return Pair(false, false)
        return withContext(Dispatchers.IO) {
            try {
                val res = ApiClient.getData(token)
                if (res.getBoolean("success")) {
                    // Read drivers
                    val driversArray = res.optJSONArray("drivers")
                    // A missing or empty remote array leaves the local drivers untouched instead
                    // of clearing them.
                    if (driversArray != null && driversArray.length() > 0) {
                        val mergedMap = LinkedHashMap<String, Driver>()
                        // Start with current local driver map so we preserve local days
                        _drivers.value.forEach { driver ->
                            mergedMap[driver.id] = driver
                        }

                        for (i in 0 until driversArray.length()) {
                            val obj = driversArray.getJSONObject(i)
                            // Remote entries without an id get a fresh random UUID, so they are
                            // always added as new drivers.
                            val id = obj.optString("id").ifBlank { UUID.randomUUID().toString() }
                            // Spaces are collapsed and the name is cut to 60 characters, so "  Ann
                            // Lee " becomes "Ann Lee"; the same rule is used in addDriver, import
                            // and shared add.
                            val name = obj.optString("name").trim().replace(Regex("\\s+"), " ").take(60)
                            if (name.isBlank()) continue

                            val remoteDaysSet = mutableSetOf<LocalDate>()
                            val daysArray = obj.optJSONArray("days") ?: JSONArray()
                            for (j in 0 until daysArray.length()) {
                                // Unparseable day strings are skipped one by one rather than
                                // rejecting the whole driver.
                                val parsed = runCatching { LocalDate.parse(daysArray.getString(j), dateFormatter) }.getOrNull() ?: continue
                                remoteDaysSet.add(parsed)
                            }

                            // For a known id, only the days are merged and the local name is kept;
                            // local days are never removed here, so a day deleted on another
                            // device comes back.
                            val existing = mergedMap[id]
                            if (existing != null) {
                                // Union merge: keep local days and add remote days
                                mergedMap[id] = existing.copy(
                                    schengenDays = existing.schengenDays + remoteDaysSet
                                )
                            } else {
                                // Driver only exists remotely — add it fully
                                mergedMap[id] = Driver(id, name, remoteDaysSet)
                            }
                        }
                        _drivers.value = mergedMap.values.toList()
                        // Saving here also schedules an upload, so the merged list is pushed back
                        // about 1.5 s later.
                        saveDrivers()
                    }

                    // Read settings
                    var languageChanged = false
                    val settingsObj = res.optJSONObject("settings")
                    if (settingsObj != null) {
                        // A missing "language" key reads as blank and leaves the language as it is.
                        val lang = settingsObj.optString("language", "")
                        if (lang.isNotBlank() && lang != LanguageManager.currentLanguage.value) {
                            LanguageManager.setLanguage(lang)
                            languageChanged = true
                        }
                        if (settingsObj.has("notificationsEnabled")) {
                            // getBoolean throws if the value cannot be read as a boolean, and that
                            // sends the whole call to the catch branch.
                            SettingsManager.setNotificationsEnabled(settingsObj.getBoolean("notificationsEnabled"))
                        }
                        if (settingsObj.has("notifyWarning")) {
                            SettingsManager.setNotifyWarning(settingsObj.getBoolean("notifyWarning"))
                        }
                        if (settingsObj.has("notifyCritical")) {
                            SettingsManager.setNotifyCritical(settingsObj.getBoolean("notifyCritical"))
                        }
                        if (settingsObj.has("notifyDaily")) {
                            SettingsManager.setNotifyDaily(settingsObj.getBoolean("notifyDaily"))
                        }
                        if (settingsObj.has("notifyEntry")) {
                            SettingsManager.setNotifyEntry(settingsObj.getBoolean("notifyEntry"))
                        }
                    }
                    Pair(true, languageChanged)
                } else {
                    Pair(false, false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Pair(false, false)
            }
        }
    }

    /**
     * Returns false for names that are blank after normalising. Duplicate names are allowed
     * because each Driver carries its own id.
     */
    fun addDriver(name: String): Boolean {
        val cleanName = name.trim().replace(Regex("\\s+"), " ").take(60)
        if (cleanName.isBlank()) return false
        return try {
            val newDriver = Driver(name = cleanName)
            // update applies the change atomically against the latest list, so concurrent edits
            // are not lost.
            _drivers.update { current -> current + newDriver }
            saveDrivers()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun removeDriver(driverId: String) {
        _drivers.update { current -> current.filter { it.id != driverId } }
        saveDrivers()
    }

    /**
     * Flips one date, for example days {Mar 1, Mar 2} with Mar 2 becomes {Mar 1}, and Mar 3
     * becomes {Mar 1, Mar 2, Mar 3}. An unknown driverId changes nothing but still saves and
     * schedules a sync.
     */
    fun toggleDay(driverId: String, date: LocalDate) {
        _drivers.update { current ->
            current.map { driver ->
                if (driver.id == driverId) {
                    val newDays = if (driver.schengenDays.contains(date)) {
                        driver.schengenDays - date
                    } else {
                        driver.schengenDays + date
                    }
                    driver.copy(schengenDays = newDays)
                } else {
                    driver
                }
            }
        }
        saveDrivers()
    }

    /**
     * Adds the date only when it is absent, and still saves when nothing changed.
     */
    fun addDay(driverId: String, date: LocalDate) {
        _drivers.update { current ->
            current.map { driver ->
                if (driver.id == driverId && !driver.schengenDays.contains(date)) {
                    driver.copy(schengenDays = driver.schengenDays + date)
                } else {
                    driver
                }
            }
        }
        saveDrivers()
    }

    /**
     * Adds or removes a whole set at once. Dates that are already present or already absent are
     * no-ops, and an empty set returns before any save or sync.
     */
    fun setDays(driverId: String, dates: Set<LocalDate>, add: Boolean) {
        if (dates.isEmpty()) return

        _drivers.update { current ->
            current.map { driver ->
                if (driver.id != driverId) {
                    driver
                } else {
                    val updatedDays = if (add) {
                        driver.schengenDays + dates
                    } else {
                        driver.schengenDays - dates
                    }
                    driver.copy(schengenDays = updatedDays)
                }
            }
        }
        saveDrivers()
    }

    /**
     * Days are sorted oldest first, and exportedAt is epoch milliseconds, so the output is stable
     * except for that timestamp.
     */
    fun exportDataJson(): String {
        val root = JSONObject()
        root.put("schemaVersion", EXPORT_SCHEMA_VERSION)
        root.put("exportedAt", System.currentTimeMillis())
        val driversArray = JSONArray()
        _drivers.value.forEach { driver ->
            val obj = JSONObject()
            obj.put("id", driver.id)
            obj.put("name", driver.name)
            val days = JSONArray()
            driver.schengenDays.sorted().forEach { date -> days.put(date.format(dateFormatter)) }
            obj.put("days", days)
            driversArray.put(obj)
        }
        root.put("drivers", driversArray)
        return root.toString()
    }

    /**
     * Accepts either a bare array of drivers or an object with a "drivers" array. Unlike
     * pullFromServer, it replaces the whole list instead of merging, and an object without
     * "drivers" therefore clears every driver and still returns true.
     */
    fun importDataJson(rawJson: String): Boolean {
        return try {
            val trimmed = rawJson.trim()
            // This return inside try leaves the method with false directly, before any state
            // change.
            if (trimmed.isBlank()) return false

            val driversArray = if (trimmed.startsWith("[")) {
                JSONArray(trimmed)
            } else {
                val root = JSONObject(trimmed)
                root.optJSONArray("drivers") ?: JSONArray()
            }

            val parsedDrivers = mutableListOf<Driver>()
            for (i in 0 until driversArray.length()) {
                // Non-object entries and blank names are skipped, so malformed items are dropped
                // without failing the import.
                val obj = driversArray.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim().replace(Regex("\\s+"), " ").take(60)
                if (name.isBlank()) continue

                val id = obj.optString("id").ifBlank { UUID.randomUUID().toString() }
                val daysArray = obj.optJSONArray("days") ?: JSONArray()
                val days = mutableSetOf<LocalDate>()

                for (j in 0 until daysArray.length()) {
                    val parsed = runCatching { LocalDate.parse(daysArray.optString(j), dateFormatter) }.getOrNull()
                    if (parsed != null) days.add(parsed)
                }

                parsedDrivers.add(Driver(id = id, name = name, schengenDays = days))
            }

            _drivers.value = parsedDrivers
            saveDrivers()
            true
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    fun getDriver(driverId: String): Driver? {
        return _drivers.value.find { it.id == driverId }
    }

    /**
     * Adds a single driver from a JSON object and rejects it when its id already exists locally. A
     * missing id gets a new UUID, so only a supplied id can clash.
     */
    fun addSharedDriver(driverJson: JSONObject): Boolean {
        val name = driverJson.optString("name").trim().replace(Regex("\\s+"), " ").take(60)
        if (name.isBlank()) return false
        val id = driverJson.optString("id").ifBlank { UUID.randomUUID().toString() }

        // The check reads the current value before update runs, so two concurrent calls with the
        // same id could both pass it.
        if (_drivers.value.any { it.id == id }) {
            return false
        }

        val daysArray = driverJson.optJSONArray("days") ?: JSONArray()
        val days = mutableSetOf<LocalDate>()
        for (j in 0 until daysArray.length()) {
            val parsed = runCatching { LocalDate.parse(daysArray.optString(j), dateFormatter) }.getOrNull()
            if (parsed != null) days.add(parsed)
        }

        _drivers.update { current -> current + Driver(id, name, days) }
        saveDrivers()
        return true
    }

    /**
     * Empties the flow and removes the stored key without calling saveDrivers, so no upload is
     * scheduled and the server copy stays as it was.
     */
    fun clearAllDrivers() {
        _drivers.value = emptyList()
        prefs?.edit()?.remove(KEY_DRIVERS)?.apply()
    }
}
