/*
 * Turns each driver's Schengen day count and upcoming schedule into Android notifications,
 * throttled through a private preference file. checkAndSendNotifications and
 * sendDailySummaryNotification read the current driver list and settings, then ask
 * SchengenCalculator for days remaining and a status. They hand each case to a private builder
 * that posts on one of four channels and reports whether the post succeeded. Only a successful
 * post records a marker, so a run that hits a SecurityException is retried next time, while a
 * stored marker suppresses repeats for that day or, for entry reminders, for that entry date. On
 * API 26+ the channels must exist for posts to appear, which is why the worker and
 * sendDeviceLinkedNotification create them first.
 */
package com.lanmevan.driverdayplanner.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanmevan.driverdayplanner.MainActivity
import com.lanmevan.driverdayplanner.R
import com.lanmevan.driverdayplanner.data.Driver
import com.lanmevan.driverdayplanner.data.DriverRepository
import com.lanmevan.driverdayplanner.data.SchengenStatus
import com.lanmevan.driverdayplanner.data.SettingsManager
import com.lanmevan.driverdayplanner.logic.SchengenCalculator
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Helper object for creating notification channels, generating content,
 * and dispatching notifications based on drivers' Schengen status and schedule.
 */
object NotificationHelper {

    /**
     * The system keeps a channel ID once it is created, so renaming one leaves the old channel,
     * and the user's settings for it, behind.
     */
    private const val CHANNEL_ID_WARNING = "schengen_warning"
    private const val CHANNEL_ID_CRITICAL = "schengen_critical"
    private const val CHANNEL_ID_DAILY = "schengen_daily"
    private const val CHANNEL_ID_ENTRY = "schengen_entry"

    /**
     * Fixed IDs mean each new daily summary or device-linked notice replaces the previous one
     * instead of stacking.
     */
    private const val NOTIFICATION_ID_DAILY = 999
    private const val NOTIFICATION_ID_DEVICE_LINKED = 998
    /**
     * Preference key holding the ISO date of the last successful daily summary.
     */
    private const val KEY_DAILY_SUMMARY_DATE = "daily_summary_date"
    private const val STATE_PREFS_NAME = "schengen_notification_state"
    /**
     * Bases for the hashed per-driver IDs. The hash offset is added on top, so status IDs fall in
     * 1000..100999 and entry IDs in 6000..105999.
     */
    private const val NOTIFICATION_ID_STATUS_BASE = 1000
    private const val NOTIFICATION_ID_ENTRY_BASE = NOTIFICATION_ID_STATUS_BASE + 5000

    /**
     * All throttling markers live in this one private file, separate from the app's settings.
     */
    private fun statePrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Masking the sign bit keeps the hash non-negative before the modulo, so the offset is in
     * 0..99999. For a seed whose hashCode is -5, the mask yields 2147483643 and the offset is
     * 83643.
     */
    private fun stableNotificationId(base: Int, seed: String): Int {
        // Deterministic (cross-run stable) ID so notifications can be updated/deduped.
        val offset = (seed.hashCode() and 0x7fffffff) % 100000
        return base + offset
    }

    /**
     * Yields keys such as status_critical_<driverId>. Lowercasing with Locale.US keeps the key the
     * same on devices whose default locale changes letter case, such as Turkish.
     */
    private fun statusStateKey(driverId: String, status: SchengenStatus): String {
        return "status_${status.name.lowercase(Locale.US)}_$driverId"
    }

    /**
     * LocalDate.toString gives ISO yyyy-MM-dd, so the key is unique per driver and entry date.
     */
    private fun entryStateKey(driverId: String, entryDate: LocalDate): String {
        return "entry_${driverId}_${entryDate}"
    }

    /**
     * Stores a date string rather than a flag, so a marker from any earlier day compares unequal
     * and the check resets at local midnight without clearing anything. A missing key reads as
     * null and also counts as not sent.
     */
    private fun wasSentToday(context: Context, key: String, today: LocalDate): Boolean {
        return statePrefs(context).getString(key, null) == today.toString()
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory value is visible to the next read
     * in this process at once.
     */
    private fun markSentToday(context: Context, key: String, today: LocalDate) {
        statePrefs(context).edit().putString(key, today.toString()).apply()
    }

    /**
     * A boolean marker with no date value attached. In the shown code it is only ever set to true,
     * so each driver gets at most one reminder per entry date.
     */
    private fun wasEntryReminderSent(context: Context, driverId: String, entryDate: LocalDate): Boolean {
        return statePrefs(context).getBoolean(entryStateKey(driverId, entryDate), false)
    }

    private fun markEntryReminderSent(context: Context, driverId: String, entryDate: LocalDate) {
        statePrefs(context).edit().putBoolean(entryStateKey(driverId, entryDate), true).apply()
    }

    /**
     * Creates notification channels required on Android O (API 26) and higher.
     */
    fun createNotificationChannels(context: Context) {
        // Below API 26 channels do not exist, and the channel ID passed to
        // NotificationCompat.Builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calling this repeatedly is cheap. Registering an existing channel ID again only
            // refreshes its name and description, and the importance given here does not override
            // a change the user made later.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val warningChannel = NotificationChannel(
                CHANNEL_ID_WARNING,
                context.getString(R.string.channel_warning_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = context.getString(R.string.channel_warning_desc)
            }

            // High importance lets critical alerts appear as heads-up notifications.
            val criticalChannel = NotificationChannel(
                CHANNEL_ID_CRITICAL,
                context.getString(R.string.channel_critical_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.channel_critical_desc)
            }

            // Low importance keeps the daily summary silent.
            val dailyChannel = NotificationChannel(
                CHANNEL_ID_DAILY,
                context.getString(R.string.channel_daily_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = context.getString(R.string.channel_daily_desc)
            }

            val entryChannel = NotificationChannel(
                CHANNEL_ID_ENTRY,
                context.getString(R.string.channel_entry_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = context.getString(R.string.channel_entry_desc)
            }

            notificationManager.createNotificationChannels(
                listOf(warningChannel, criticalChannel, dailyChannel, entryChannel)
            )
        }
    }

    /**
     * Checks the status of all drivers and sends notifications if their status
     * is WARNING or CRITICAL, or if they have an upcoming entry day in the Schengen zone.
     */
    fun checkAndSendNotifications(context: Context) {
        // Settings and drivers are read as current snapshots through .value; the worker calls
        // their init methods before this runs.
        if (!SettingsManager.notificationsEnabled.value) return
        val drivers = DriverRepository.drivers.value
        // LocalDate.now() uses the device time zone, so every "today" marker follows local
        // midnight.
        val today = LocalDate.now()

        // For each driver, the status alert and the entry reminder are decided independently, so
        // one run can post both.
        for (driver in drivers) {
            val daysRemaining = SchengenCalculator.calculateDaysRemaining(driver, today)
            val status = SchengenCalculator.getStatus(daysRemaining)

            // Send at most once per day per driver per status.
            if (status == SchengenStatus.CRITICAL && SettingsManager.notifyCritical.value) {
                // CRITICAL and WARNING use different keys, so a driver who moves from WARNING to
                // CRITICAL on the same day still gets the critical alert.
                val stateKey = statusStateKey(driver.id, SchengenStatus.CRITICAL)
                if (!wasSentToday(context, stateKey, today)) {
                    // The seeds differ by status suffix, so the critical notification normally
                    // gets a different ID from the warning one, and the two are shown side by side
                    // rather than one replacing the other.
                    val stableId = stableNotificationId(NOTIFICATION_ID_STATUS_BASE, "${driver.id}_critical")
                    val sent = sendCriticalNotification(context, driver, daysRemaining, stableId)
                    // The marker is written only after a successful post; if notify threw
                    // SecurityException, the next run tries again.
                    if (sent) markSentToday(context, stateKey, today)
                }
            } else if (status == SchengenStatus.WARNING && SettingsManager.notifyWarning.value) {
                val stateKey = statusStateKey(driver.id, SchengenStatus.WARNING)
                if (!wasSentToday(context, stateKey, today)) {
                    val stableId = stableNotificationId(NOTIFICATION_ID_STATUS_BASE, "${driver.id}_warning")
                    val sent = sendWarningNotification(context, driver, daysRemaining, stableId)
                    if (sent) markSentToday(context, stateKey, today)
                }
            }

            if (SettingsManager.notifyEntry.value) {
                // Query schedule to find an entry within the next 2 days in Schengen zone
                val nextEntry = driver.schengenDays
                    .filter { it.isAfter(today) && !it.isAfter(today.plusDays(2)) }
                    .minOrNull()

                // With today as D and schengenDays holding D, D+1 and D+3, the filter keeps only
                // D+1. Today itself fails isAfter, and D+3 lies past the inclusive D+2 limit.
                // minOrNull picks the earliest remaining date, or null when none is left.
                if (nextEntry != null && !wasEntryReminderSent(context, driver.id, nextEntry)) {
                    // Including the entry date in the seed gives each date its own ID, so
                    // reminders for different dates do not replace each other.
                    val stableId = stableNotificationId(NOTIFICATION_ID_ENTRY_BASE, "${driver.id}_$nextEntry")
                    val sent = sendEntryReminderNotification(context, driver, nextEntry, stableId)
                    if (sent) markEntryReminderSent(context, driver.id, nextEntry)
                }
            }
        }
    }

    /**
     * Returns true only if notify did not throw SecurityException; the caller uses this to decide
     * whether to record the daily marker.
     */
    private fun sendWarningNotification(context: Context, driver: Driver, daysRemaining: Int, notificationId: Int): Boolean {
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
            // makes a tap open a fresh MainActivity task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Every builder here uses request code 0 with the same MainActivity intent, so they share
        // one PendingIntent. FLAG_UPDATE_CURRENT refreshes it, and a mutability flag is mandatory
        // when targeting API 31+.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On API 26+ the channel importance decides behaviour; setPriority only takes effect on
        // older versions.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID_WARNING)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(context.getString(R.string.notif_warning_title, driver.name))
            .setContentText(context.getString(R.string.notif_warning_text, daysRemaining))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        return try {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
            true
        } catch (e: SecurityException) {
            // Permission not granted
            false
        }
    }

    /**
     * Same flow as the warning path, but on the high-importance channel with high priority,
     * returning true only when the post succeeded.
     */
    private fun sendCriticalNotification(context: Context, driver: Driver, daysRemaining: Int, notificationId: Int): Boolean {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID_CRITICAL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(context.getString(R.string.notif_critical_title, driver.name))
            .setContentText(context.getString(R.string.notif_critical_text, daysRemaining))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        return try {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
            true
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * Returns true only when the post succeeded, which lets the caller set the per-date flag.
     */
    private fun sendEntryReminderNotification(context: Context, driver: Driver, entryDate: LocalDate, notificationId: Int): Boolean {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The date is formatted in the device locale as day, abbreviated month name and four-digit
        // year, so the month name is localised.
        val dateStr = entryDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.getDefault()))

        val notification = NotificationCompat.Builder(context, CHANNEL_ID_ENTRY)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(context.getString(R.string.notif_entry_title, driver.name))
            .setContentText(context.getString(R.string.notif_entry_text, dateStr))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        return try {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
            true
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * Sends a daily summary of the status of all drivers.
     */
    fun sendDailySummaryNotification(context: Context) {
        if (!SettingsManager.notificationsEnabled.value) return
        if (!SettingsManager.notifyDaily.value) return

        val today = LocalDate.now()
        // Only send once per day even if the worker fires multiple times.
        if (wasSentToday(context, KEY_DAILY_SUMMARY_DATE, today)) return

        val drivers = DriverRepository.drivers.value
        // An empty list returns before marking, so a summary can still go out later the same day
        // once drivers exist.
        if (drivers.isEmpty()) return

        // Status is computed separately in each count, so every driver's days remaining are
        // calculated twice.
        val criticalCount = drivers.count {
            SchengenCalculator.getStatus(SchengenCalculator.calculateDaysRemaining(it, today)) == SchengenStatus.CRITICAL
        }
        val warningCount = drivers.count {
            SchengenCalculator.getStatus(SchengenCalculator.calculateDaysRemaining(it, today)) == SchengenStatus.WARNING
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The worst status wins. With 2 critical and 1 warning, the critical text gets both counts
        // (2, 1). With 0 critical and 3 warning, only the warning count is used. Otherwise the
        // safe text reports the total driver count.
        val summaryText = when {
            criticalCount > 0 -> context.getString(R.string.notif_daily_text_critical, criticalCount, warningCount)
            warningCount > 0 -> context.getString(R.string.notif_daily_text_warning, warningCount)
            else -> context.getString(R.string.notif_daily_text_safe, drivers.size)
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID_DAILY)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(context.getString(R.string.notif_daily_title))
            .setContentText(summaryText)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // The marker is recorded only after notify returns, so a missing permission leaves today
        // unmarked and the next worker run retries.
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_DAILY, notification)
            markSentToday(context, KEY_DAILY_SUMMARY_DATE, today)
        } catch (e: SecurityException) {
            // Permission not granted
        }
    }

    /**
     * Tells the user that an admin linked this device and it is now logged in as a driver.
     */
    fun sendDeviceLinkedNotification(context: Context) {
        // Creates the channels itself so that it does not depend on the worker having run first.
        createNotificationChannels(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Posts on the low-importance daily channel, so on API 26+ that importance applies and the
        // DEFAULT priority below only matters on older versions.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID_DAILY)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(context.getString(R.string.device_linked))
            .setContentText(context.getString(R.string.device_linked_desc))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        try {
            // No throttling marker is kept here; each call posts again under the fixed ID and
            // replaces the previous notice.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_DEVICE_LINKED, notification)
        } catch (e: SecurityException) {
            // Permission not granted
        }
    }
}
