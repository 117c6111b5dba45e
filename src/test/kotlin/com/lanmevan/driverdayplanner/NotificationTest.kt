/*
 * Runs NotificationWorker directly through TestListenableWorkerBuilder and reads what it posted
 * from the Robolectric NotificationManager shadow. Each test starts with POST_NOTIFICATIONS
 * granted, no stored drivers and SettingsManager initialised. tearDown turns the daily summary off
 * again because SettingsManager keeps that setting between tests. The tests cover the warning and
 * critical levels, the reminder for a planned day, the daily summary and the two switches that
 * stop all posting. Running the worker twice shows which notifications are sent only once.
 */
package com.lanmevan.driverdayplanner

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.TestListenableWorkerBuilder
import com.lanmevan.driverdayplanner.data.DriverRepository
import com.lanmevan.driverdayplanner.data.SettingsManager
import com.lanmevan.driverdayplanner.notifications.NotificationWorker
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** NotificationWorker: which notifications it posts, and how often. */
@RunWith(AndroidJUnit4::class)
class NotificationTest {
    /**
     * A getter, so every use fetches the service from the current context.
     */
    private val manager get() = context.getSystemService(NotificationManager::class.java)

    @Before fun setUp() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        DriverRepository.init(context)
        DriverRepository.clearAllDrivers()
        SettingsManager.init(context)
    }

    @After fun tearDown() = SettingsManager.setNotifyDaily(false)

    private fun runWorker(): List<Notification> {
        // Cancelling first leaves only this run's posts in allNotifications, so a repeat run that
        // posts nothing returns an empty list.
        manager.cancelAll()
        runBlocking { TestListenableWorkerBuilder<NotificationWorker>(context).build().doWork() }
        return shadowOf(manager).allNotifications
    }

    /**
     * A set, so the comparison ignores the order of posting.
     */
    private fun List<Notification>.titles() = map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet()

    @Test fun warningAndCriticalDriversAreToldOnceADay() {
        // With 65 days Wim gets a warning and with 85 days Cleo goes critical; Sam's 5 days raise
        // nothing. The text checked below shows the limit: 85 used plus 5 left makes 90 in the
        // 180-day window.
        storedDriver("Wim", lastDays(65))
        storedDriver("Cleo", lastDays(85))
        storedDriver("Sam", lastDays(5))
        val posted = runWorker()
        assertEquals(setOf("Wim: Schengen warning", "Cleo: Schengen limit close"), posted.titles())
        assertEquals(setOf("schengen_warning", "schengen_critical"), posted.map { it.channelId }.toSet())
        assertEquals("Only 5 days left in the current 180-day window",
            posted.first { it.channelId == "schengen_critical" }.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The same drivers on a second run post nothing, because each is told once a day.
        assertTrue(runWorker().isEmpty())
    }

    @Test fun aPlannedDayWithinTwoDaysIsRemindedOnceEver() {
        // A day exactly two days ahead counts as within two days.
        storedDriver("Eva", listOf(LocalDate.now().plusDays(2)))
        assertEquals(setOf("Eva enters the Schengen Area soon"), runWorker().titles())
        assertTrue(runWorker().isEmpty())
    }

    @Test fun theDailySummaryComesWhenSwitchedOn() {
        storedDriver("Wim", lastDays(65))
        storedDriver("Cleo", lastDays(85))
        SettingsManager.setNotifyDaily(true)
        // single with a predicate needs exactly one post on the daily channel among the others.
        val summary = runWorker().single { it.channelId == "schengen_daily" }
        // Cleo is the critical driver and Wim the warning one, which gives the 1 and 1.
        assertEquals("1 critical and 1 warning drivers", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun nothingIsPostedWhileSwitchedOffOrWithoutPermission() {
        storedDriver("Cleo", lastDays(85))
        SettingsManager.setNotificationsEnabled(false)
        assertTrue(runWorker().isEmpty())
        // Notifications are switched back on before the permission is denied, so the second empty
        // run is due to the permission alone.
        SettingsManager.setNotificationsEnabled(true)
        shadowOf(context as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(runWorker().isEmpty())
    }
}
