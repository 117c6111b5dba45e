/*
 * Local Compose UI tests for the driver detail screen. Each test stores a driver named Dora, opens
 * her detail from the list, acts on calendar cells found by their ISO date test tag, and checks
 * both the texts on screen and the days stored in DriverRepository. Expected texts are built from
 * the real current date with an English "d MMM yyyy" format, so they must match the format the
 * screen renders.
 */
package com.lanmevan.driverdayplanner

import android.content.ClipboardManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevan.driverdayplanner.data.AuthManager
import com.lanmevan.driverdayplanner.data.DriverRepository
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The driver detail screen, opened from the driver's card. */
@RunWith(AndroidJUnit4::class)
class DetailTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val today = LocalDate.now()
    private val format = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

    /**
     * Launches the app, stores the driver through storedDriver, taps her name to open the detail
     * screen and returns the id storedDriver gave.
     */
    private fun open(days: Collection<LocalDate>): String {
        compose.launchApp()
        val id = storedDriver("Dora", days)
        compose.click("Dora")
        return id
    }

    private fun days(id: String) = DriverRepository.getDriver(id)!!.schengenDays

    /**
     * Cells are tagged with LocalDate.toString, and performScrollTo brings the cell into view
     * before any gesture is made on it.
     */
    private fun cell(date: LocalDate) = compose.onNodeWithTag(date.toString()).performScrollTo()

    @Test fun tapTogglesADayAndTheListAgrees() {
        val id = open(emptyList())
        compose.onNodeWithText("No days in the current window").assertExists()
        cell(today).performClick()
        assertEquals(setOf(today), days(id))
        // One marked day out of 90 leaves 89.
        compose.onNodeWithText("89").assertExists()
        compose.onNodeWithContentDescription("Back").performScrollTo().performClick()
        compose.onNodeWithText("1 days used · 89 days left").assertExists()
        compose.click("Dora")
        // A second tap on the same cell removes the day again, so tapping toggles.
        cell(today).performClick()
        assertTrue(days(id).isEmpty())
    }

    @Test fun longPressThenTapMarksARange() {
        val id = open(emptyList())
        cell(today).performTouchInput { longClick() }
        compose.onNodeWithText("Range starts on ${today.format(format)}").assertExists()
        cell(today.minusDays(7)).performClick()
        // The range includes both ends: today back to 7 days earlier is 8 days.
        assertEquals(lastDays(8).toSet(), days(id))
        compose.awaitText("8 days added")
    }

    @Test fun dragAddsTheRangeOrRemovesItWhereItsFirstDayWasMarked() {
        val id = open(emptyList())
        val start = today.minusDays(40)
        val end = today.minusDays(37)
        cell(today)
        fun drag() {
            // Touch coordinates inside performTouchInput are local to the start node, so the
            // target is its centre in root coordinates minus the start node's top-left. Holding
            // for 1000 ms and then moving 1 px starts the drag before the move to the target.
            val from = compose.onNodeWithTag(start.toString()).fetchSemanticsNode().boundsInRoot
            val to = compose.onNodeWithTag(end.toString()).fetchSemanticsNode().boundsInRoot
            compose.onNodeWithTag(start.toString()).performTouchInput {
                down(center)
                advanceEventTime(1_000)
                moveBy(Offset(0f, 1f))
                advanceEventTime(100)
                moveTo(to.center - from.topLeft)
                advanceEventTime(100)
                up()
            }
        }
        drag()
        // From 40 to 37 days back, both ends included, is 4 days.
        assertEquals(lastDays(4, end).toSet(), days(id))
        compose.awaitText("4 days added")
        // The same drag again starts on a day that is now marked, so it removes the range and
        // nothing is left.
        drag()
        assertTrue(days(id).isEmpty())
    }

    @Test fun nextResetTellsWhenTheOldestBlockDropsOut() {
        open(listOf(today.minusDays(179), today.minusDays(178), today.minusDays(100)))
        // The days 179 and 178 back form the oldest block and leave the window together tomorrow,
        // and the day 100 back stays.
        compose.onNodeWithText("In 1 days (${today.plusDays(1).format(format)}) 2 days are freed").assertExists()
    }

    @Test fun planningAheadWarnsOfTheFirstDayOverTheLimit() {
        // If the 85 past days end today, planned day 5 brings the window count to 90 and day 6 to
        // 91, the first over the limit, by 1. The shown window is the 180 days ending on the last
        // planned day.
        open(lastDays(85) + (1L..10L).map { today.plusDays(it) })
        compose.onNodeWithText("Future planning").performScrollTo()
        compose.onNodeWithText("${today.plusDays(10).minusDays(179).format(format)} – ${today.plusDays(10).format(format)}").assertExists()
        compose.onNodeWithText("Over the limit on ${today.plusDays(6).format(format)} by 1 days").assertExists()
    }

    @Test fun clearUpcomingAsksFirstAndKeepsThePast() {
        val id = open(listOf(today.minusDays(2), today.plusDays(3), today.plusDays(4)))
        compose.onNodeWithText("Clear upcoming days").performScrollTo().performClick()
        // Cancelling the confirmation leaves all 3 days in place.
        compose.click("Cancel")
        assertEquals(3, days(id).size)
        compose.onNodeWithText("Clear upcoming days").performScrollTo().performClick()
        compose.click("Clear")
        // Clearing removes only the two future days, and the day 2 back stays.
        assertEquals(setOf(today.minusDays(2)), days(id))
    }

    @Test fun deleteAsksFirstThenReturnsToTheList() {
        val id = open(emptyList())
        compose.onNodeWithContentDescription("Delete").performScrollTo().performClick()
        compose.onNodeWithText("Delete driver?").assertExists()
        compose.click("Delete")
        // After confirming, the driver is gone from the repository and the screen is back on the
        // empty list.
        assertNull(DriverRepository.getDriver(id))
        compose.onNodeWithText("No drivers yet").assertExists()
    }

    @Test fun shareCopiesTheIdAndTellsGuestsToSync() {
        val scenario = compose.launchApp()
        val id = storedDriver("Dora", emptyList())
        compose.click("Dora")
        // The driver's id is shown as text, and the hint addressed to guests is shown before any
        // login.
        compose.onNodeWithText(id).performScrollTo()
        compose.onNodeWithText("Log in and sync so that others can find this driver.").assertExists()
        compose.onNodeWithText("Copy ID").performScrollTo().performClick()
        scenario.onActivity {
            // The clipboard is read from the running activity's system service to check that the
            // copied text is exactly the id.
            assertEquals(id, it.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        }
        compose.onNodeWithText("Copied").assertExists()
        // The test expects the hint to change into the synced message while the screen stays open
        // after the login.
        AuthManager.login("token", JSONObject().put("id", "u1").put("email", "a@b.c"))
        compose.onNodeWithText("This driver is synced with your account.").assertExists()
    }
}
