package com.lanmevan.driverdayplanner.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * WorkManager worker that triggers a widget refresh.
 * Scheduled to run daily shortly after midnight via a periodic work request.
 */
class WidgetUpdateWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // The provider launches its own coroutine and returns at once, so success is reported
        // before the widgets are actually redrawn.
        SchengenDaysWidgetProvider.updateAllWidgets(applicationContext)
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "widget_nightly_update"

        /**
         * Schedule a periodic work request to update the widget every day at 00:01.
         */
        fun schedule(context: Context) {
            // Periodic work is not exact; WorkManager may run it later than 00:01 within the daily
            // period.
            val periodicRequest = PeriodicWorkRequestBuilder<WidgetUpdateWorker>(
                1, TimeUnit.DAYS
            )
                .setInitialDelay(calculateInitialDelayToJustAfterMidnight(), TimeUnit.MILLISECONDS)
                .build()

            // KEEP leaves an already scheduled request untouched, so repeated calls don't reset
            // the initial delay.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                periodicRequest
            )
        }

        /**
         * Calculate the initial delay in milliseconds until the next 00:01.
         */
        private fun calculateInitialDelayToJustAfterMidnight(): Long {
            val now = Calendar.getInstance()
            val target = now.clone() as Calendar
            target.set(Calendar.HOUR_OF_DAY, 0)
            target.set(Calendar.MINUTE, 1)
            target.set(Calendar.SECOND, 0)
            target.set(Calendar.MILLISECOND, 0)

            // If 00:01 today has passed, the target moves to tomorrow; e.g. at 23:00 the delay is
            // 61 minutes.
            if (target.before(now)) {
                target.add(Calendar.DATE, 1)
            }

            return target.timeInMillis - now.timeInMillis
        }
    }
}
