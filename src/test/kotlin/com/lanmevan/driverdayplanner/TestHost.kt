package com.lanmevan.driverdayplanner

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.startup.AppInitializer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManagerInitializer
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lanmevan.driverdayplanner.data.AuthManager
import com.lanmevan.driverdayplanner.data.DriverRepository
import java.time.LocalDate
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer

/**
 * The host's part for the start: Robolectric starts no manifest providers, so this does what
 * androidx.startup's InitializationProvider does on a device before the activity starts.
 */
class StartHost : Application() {
    override fun onCreate() {
        super.onCreate()
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer::class.java)
    }
}

/** The host for the other tests: WorkManager's test set-up, so that work runs only when a test runs it. */
class TestHost : Application() {
    override fun onCreate() {
        super.onCreate()
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
}

val context: Context get() = ApplicationProvider.getApplicationContext()

/** Starts the server stand-in and points ApiClient at it. */
fun startServer(): ApiServer = ApiServer().start().also { System.setProperty("driverdayplanner.api_url", it.url) }

/** A returning guest: the language is chosen and the login screen was passed as a guest. */
fun returningGuest() {
    context.getSharedPreferences("schengen_settings", Context.MODE_PRIVATE).edit()
        .putString("selected_language", "en").putBoolean("language_onboarded", true).commit()
    context.getSharedPreferences("app_state", Context.MODE_PRIVATE).edit().putBoolean("skip_login", true).commit()
}

fun ComposeTestRule.click(text: String) = onNodeWithText(text).performClick()

/** The splash overlay covers the app until it has faded (it replays when the language changes). */
fun ComposeTestRule.awaitSplash() = waitUntil(5_000) {
    listOf("Powered by Driver Day Planner", "Bereitgestellt von Fahrer-Tageplaner").all { onAllNodesWithText(it).fetchSemanticsNodes().isEmpty() }
}

/** Launches the app as a returning guest with no drivers, and waits for the splash to fade. */
fun ComposeTestRule.launchApp(): ActivityScenario<MainActivity> {
    returningGuest()
    AuthManager.init(context)
    AuthManager.logout()
    DriverRepository.init(context)
    DriverRepository.clearAllDrivers()
    return ActivityScenario.launch(MainActivity::class.java).also { awaitSplash() }
}

/** A driver with the given days, stored as the app stores it. */
fun storedDriver(name: String, days: Collection<LocalDate>): String {
    DriverRepository.addDriver(name)
    val id = DriverRepository.drivers.value.last().id
    DriverRepository.setDays(id, days.toSet(), add = true)
    return id
}

/** The last n days up to today. */
fun lastDays(n: Int, until: LocalDate = LocalDate.now()): List<LocalDate> = (0 until n).map { until.minusDays(it.toLong()) }

/** Waits for a text that appears after a call to the server. */
fun ComposeTestRule.awaitText(text: String) = waitUntil(10_000) {
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
}

/** Hands back the result of the activity the app started last for a result (a picker, the scanner), as it would. */
fun ActivityScenario<MainActivity>.answerNextRequest(data: Intent, resultCode: Int = Activity.RESULT_OK) = onActivity {
    val started = generateSequence { shadowOf(it).nextStartedActivityForResult }
        .last { request -> request.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
    shadowOf(it).receiveResult(started.intent, resultCode, data)
}
