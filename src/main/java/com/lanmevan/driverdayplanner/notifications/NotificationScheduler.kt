/*
 * Keeps one named periodic WorkManager job running NotificationWorker, in step with the
 * notification master switch.
 */
package com.lanmevan.driverdayplanner.notifications

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.lanmevan.driverdayplanner.data.SettingsManager
import java.util.concurrent.TimeUnit

object NotificationScheduler {

    private const val WORK_NAME = "driverdayplanner_notification_worker"

    /**
     * Call this after the setting changes. When disabled, it cancels the job; when enabled, it
     * enqueues a 12-hour job, and UPDATE applies the new request to an existing job without
     * cancelling it.
     */
    fun sync(context: Context) {
        val workManager = WorkManager.getInstance(context)
        if (!SettingsManager.notificationsEnabled.value) {
            workManager.cancelUniqueWork(WORK_NAME)
            return
        }

        // Run periodically and de-dupe inside notification delivery logic.
        val request = PeriodicWorkRequestBuilder<NotificationWorker>(12, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build())
            .build()

        workManager.enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }
}
