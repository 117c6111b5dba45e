/*
 * Checks sync between the app and a local ApiServer that is started before each test and closed
 * after it, with the language set back to English. The first test logs in through ApiClient and
 * AuthManager and waits for a local edit to reach the server. The second fires the registered
 * network callbacks by hand and checks the push before the pull, then the callback count after a
 * recreate. The third seeds data for a second account and logs in through the UI. The app pushes
 * about 1.5 s after a save, and the waits and the sleep allow for that.
 */
package com.lanmevan.driverdayplanner

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevan.driverdayplanner.data.ApiClient
import com.lanmevan.driverdayplanner.data.AuthManager
import com.lanmevan.driverdayplanner.data.DriverRepository
import com.lanmevan.driverdayplanner.data.LanguageManager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer

/** Sync with the server stand-in: the push after each edit, and the pull on another install. */
@RunWith(AndroidJUnit4::class)
class SyncTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: ApiServer

    @Before fun setUp() { server = startServer() }
    @After fun tearDown() {
        LanguageManager.setLanguage("en")
        server.close()
    }

    /**
     * getData returns an object whose drivers array is what the server holds for this token.
     */
    private fun serverDrivers(token: String) = runBlocking { ApiClient.getData(token) }.getJSONArray("drivers")

    @Test fun anEditReachesTheServerAboutASecondAndAHalfLater() {
        compose.launchApp()
        // Logs in through ApiClient and hands the result to AuthManager, skipping the login
        // screen.
        val login = runBlocking { ApiClient.driverPinLogin("DRV001", "4821") }
        AuthManager.login(login.getString("token"), login.getJSONObject("user"))
        val id = storedDriver("Pushed Pia", lastDays(2))
        // Right after the save the server still holds nothing, so the push is delayed and not
        // immediate.
        assertEquals(0, serverDrivers(login.getString("token")).length())
        // Polls for up to 5 s, which covers the push's delay of about 1.5 s.
        compose.waitUntil(5_000) { serverDrivers(login.getString("token")).length() == 1 }
        val pushed = serverDrivers(login.getString("token")).getJSONObject(0)
        assertEquals(id, pushed.getString("id"))
        // lastDays(2) gives two days, and both reach the server.
        assertEquals(2, pushed.getJSONArray("days").length())
    }

    @Test fun whenTheNetworkComesBackTheAppPushesThenPulls() {
        val scenario = compose.launchApp()
        val login = runBlocking { ApiClient.driverPinLogin("DRV001", "4821") }
        val token = login.getString("token")
        // The server starts out holding German, so an English result shows that this device's push
        // came first.
        runBlocking { ApiClient.syncData(token, "[]", """{"language":"de"}""") }
        AuthManager.login(token, login.getJSONObject("user"))
        scenario.onActivity {
            val connectivity = it.getSystemService(ConnectivityManager::class.java)
            // Calls onAvailable with the active network on every registered callback, as when a
            // connection comes back.
            shadowOf(connectivity).networkCallbacks.forEach { callback -> callback.onAvailable(connectivity.activeNetwork!!) }
        }
        // The push sends this device's settings (English) before the pull reads them back.
        compose.waitUntil(10_000) { runBlocking { ApiClient.getData(token) }.getJSONObject("settings").optString("language") == "en" }
        // The pull read back the English that had just been pushed, so the language did not
        // change.
        assertEquals("en", LanguageManager.currentLanguage.value)
        // A recreated activity, as on rotation, leaves one callback registered and not two.
        scenario.recreate()
        scenario.onActivity { assertEquals(1, shadowOf(it.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size) }
    }

    @Test fun loggingInOnASecondInstallBringsTheDriversAndTheLanguage() {
        // Seeds the DRV002 account on the server with one driver and German before the app is
        // launched.
        val token = runBlocking { ApiClient.driverPinLogin("DRV002", "1357") }.getString("token")
        val remote = JSONObject().put("id", "r1").put("name", "Remote Rita").put("days", JSONArray(listOf("2026-04-01")))
        runBlocking { ApiClient.syncData(token, JSONArray().put(remote).toString(), """{"language":"de"}""") }

        val scenario = compose.launchApp()
        storedDriver("Local Lou", emptyList())
        // The save's push fires 1.5 s later; as a guest's it sends nothing. Fired after the login, it
        // would send this device's English before the pull reads the server's German.
        Thread.sleep(1_600)
        // Writes skip_login as false; the recreate below then shows the login screen.
        context.getSharedPreferences("app_state", Context.MODE_PRIVATE).edit().putBoolean("skip_login", false).commit()
        scenario.recreate()
        compose.awaitSplash()
        compose.click("Driver login")
        compose.onNodeWithText("Driver code").performTextReplacement("DRV002")
        compose.onNodeWithText("PIN").performTextReplacement("1357")
        compose.click("Log in as driver")
        // Two drivers means that the pull added Remote Rita next to the local driver.
        compose.waitUntil(10_000) { DriverRepository.drivers.value.size == 2 }
        // The German setting brings the splash back, so it is waited out before the texts are
        // looked for.
        compose.awaitSplash()
        compose.awaitText("Remote Rita")
        compose.awaitText("Schengen-Tage")
        // The local driver stays first and the remote one is appended after it.
        assertEquals(listOf("Local Lou", "Remote Rita"), DriverRepository.drivers.value.map { it.name })
    }
}
