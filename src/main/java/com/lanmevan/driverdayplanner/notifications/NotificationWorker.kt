package com.lanmevan.driverdayplanner.notifications

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lanmevan.driverdayplanner.data.DriverRepository
import com.lanmevan.driverdayplanner.data.SettingsManager

/**
 * Background worker to check driver statuses, schedules, and send notifications.
 */
class NotificationWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Initialize the managers the notification logic depends on
        SettingsManager.init(applicationContext)
        DriverRepository.init(applicationContext)

        // Ensure channels exist
        NotificationHelper.createNotificationChannels(applicationContext)

        // Check if we have permission before pushing status logic (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                applicationContext,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasPermission) {
                // Success, not failure or retry, is returned so WorkManager does not back off; the
                // periodic schedule simply tries again later, once permission may have been
                // granted.
                return Result.success()
            }
        }

        // Find status conditions and prepare notifications
        NotificationHelper.checkAndSendNotifications(applicationContext)

        // Push the daily summary if enabled
        if (SettingsManager.notifyDaily.value) {
            NotificationHelper.sendDailySummaryNotification(applicationContext)
        }

        return Result.success()
    }
}
