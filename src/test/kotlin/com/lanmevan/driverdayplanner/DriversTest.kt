/*
 * UI tests for the Drivers tab, each run against a stub API server that is started before the test
 * and closed after it. They add drivers by name, by ID from data synced to the server, and by QR
 * through a faked scanner result, and they check the dashboard status counts and the navigation
 * from it. Assertions cover both the texts on screen and DriverRepository.drivers.
 */
package com.lanmevan.driverdayplanner

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevan.driverdayplanner.data.ApiClient
import com.lanmevan.driverdayplanner.data.DriverRepository
import com.lanmevan.driverdayplanner.ui.PortraitCaptureActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer

/** The Drivers tab: the dashboard and the three ways to add a driver. */
@RunWith(AndroidJUnit4::class)
class DriversTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: ApiServer

    @Before fun setUp() { server = startServer() }
    @After fun tearDown() = server.close()

    /** Another account syncs a driver with three days, as a second device would. */
    private fun sharedDriverOnServer(id: String) = runBlocking {
        // A separate login gets its own token, and the sync pushes a JSON array holding one driver
        // with three days, so the server knows that driver before the app looks it up.
        val token = ApiClient.driverPinLogin("DRV002", "1357").getString("token")
        val driver = JSONObject().put("id", id).put("name", "Shared Sofia")
            .put("days", JSONArray(listOf("2026-01-05", "2026-01-06", "2026-01-07")))
        ApiClient.syncData(token, JSONArray().put(driver).toString(), "{}")
    }

    @Test fun addByNameClosesTheSheetAndShowsASafeCard() {
        compose.launchApp()
        compose.click("Add driver")
        // Before a name is typed, the sheet's own "Add driver" button is expected to be disabled,
        // unlike the button that opened the sheet.
        compose.onNode(hasText("Add driver") and isNotEnabled()).assertExists()
        // The input has leading, trailing and repeated inner spaces, and the stored and shown name
        // is expected to be "Ana Novak".
        compose.onNodeWithText("Driver name").performTextInput("  Ana   Novak ")
        compose.onNodeWithText("Driver name").performImeAction()
        // Submitting through the keyboard action is expected to add the driver and close the
        // sheet.
        compose.onNodeWithText("Add new driver").assertDoesNotExist()
        compose.onNodeWithText("Ana Novak").assertExists()
        // A new driver has 0 days used, so all 90 remain.
        compose.onNodeWithText("0 days used · 90 days left").assertExists()
        assertEquals(listOf("Ana Novak"), DriverRepository.drivers.value.map { it.name })
    }

    @Test fun addByIdAddsASyncedDriverOnceAndReportsUnknownIds() {
        sharedDriverOnServer("shared-42")
        compose.launchApp()
        compose.click("Add driver")
        compose.click("By ID")
        compose.onNodeWithText("Driver ID").performTextInput("no-such-driver")
        compose.onNodeWithText("Driver ID").performImeAction()
        // An id the server does not know yields an error message, and no driver is added.
        compose.awaitText("Driver not found")

        // The field is found by its current text to clear it before typing the next id.
        compose.onNodeWithText("no-such-driver").performTextClearance()
        compose.onNodeWithText("Driver ID").performTextInput("shared-42")
        compose.onNodeWithText("Driver ID").performImeAction()
        compose.awaitText("Shared Sofia")
        // The added driver carries the three days synced by the other account.
        assertEquals(3, DriverRepository.drivers.value.single().schengenDays.size)

        compose.click("Add driver")
        compose.click("By ID")
        compose.onNodeWithText("Driver ID").performTextInput("shared-42")
        compose.onNodeWithText("Driver ID").performImeAction()
        // Adding the same id a second time is refused with a message, and the count stays at 1.
        compose.awaitText("This driver is already added")
        assertEquals(1, DriverRepository.drivers.value.size)
    }

    @Test fun addByQrTakesTheScannersResultAndIgnoresACancelledScan() {
        sharedDriverOnServer("shared-qr")
        val scenario = compose.launchApp()
        compose.click("Add driver")
        compose.click("By QR")
        // More than one node shows this text, so the first one with a click action is taken as the
        // scan button.
        compose.onAllNodesWithText("Scan driver QR").filter(hasClickAction()).onFirst().performClick()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(PortraitCaptureActivity::class.java.name, started.intent.component!!.className)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        }
        compose.waitForIdle()
        // After a cancelled scan, no driver is added.
        assertTrue(DriverRepository.drivers.value.isEmpty())

        compose.onAllNodesWithText("Scan driver QR").filter(hasClickAction()).onFirst().performClick()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            // A successful scan returns its text in the SCAN_RESULT extra, here a JSON object with
            // a driver_id field naming the shared driver.
            val scan = Intent().putExtra("SCAN_RESULT", """{"driver_id":"shared-qr"}""")
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, scan)
        }
        compose.awaitText("Shared Sofia")
    }

    @Test fun dashboardCountsStatusesAndLeadsToSettingsAndDetail() {
        compose.launchApp()
        // If lastDays(n) gives n days in the window, these drivers have 80, 25 and 5 days left,
        // which the 30 and 10 thresholds make one safe, one warning and one critical driver.
        storedDriver("Safe Sam", lastDays(10))
        storedDriver("Warned Wim", lastDays(65))
        storedDriver("Critical Cleo", lastDays(85))
        // The dashboard shows a total of 3 drivers and a count of 1 in each of the three statuses.
        compose.onNodeWithText("3").assertExists()
        compose.onAllNodesWithText("1").assertCountEquals(3)

        // The test expects tapping "Guest mode" to lead to the settings screen with its
        // notification switch.
        compose.click("Guest mode")
        compose.onNodeWithText("Enable notifications").assertExists()
        compose.click("Drivers")
        compose.click("Critical Cleo")
        compose.onNodeWithText("CRITICAL").assertExists()
    }
}
