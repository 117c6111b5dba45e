/*
 * Runs every 15 minutes on a connected network through WorkManager and does nothing while someone
 * is logged in. Otherwise it asks the server whether this device's UUID has been linked. If it
 * has, it fetches a token for that UUID, signs in silently, pulls the driver's data and posts a
 * notification. Each return reports success, so an unlinked device is simply checked again on the
 * next period.
 */
package com.lanmevan.driverdayplanner.notifications

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.lanmevan.driverdayplanner.data.ApiClient
import com.lanmevan.driverdayplanner.data.AuthManager
import com.lanmevan.driverdayplanner.data.DriverRepository
import java.util.concurrent.TimeUnit

/**
 * Device link check: while logged out, asks the server whether an admin has linked this device to
 * a driver account; once linked, logs in as that driver, pulls the driver's data and tells the user.
 */
class LinkCheckWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A worker can start without any screen having run, so AuthManager is set up from the
        // application context before its login state is read.
        AuthManager.init(applicationContext)
        if (AuthManager.isLoggedIn.value) return Result.success()

        val deviceUUID = AuthManager.getDeviceUUID()
        val status = ApiClient.checkDeviceStatus(deviceUUID)
        // Both flags must be true; a failed request or a device that is not linked yet ends this
        // run quietly.
        if (!status.optBoolean("success") || !status.optBoolean("linked")) return Result.success()

        val res = ApiClient.driverAutoLogin(deviceUUID)
        if (res.optBoolean("success")) {
            AuthManager.silentLoginFromLink(res.getString("token"), res.getJSONObject("user"))
            // The order is login, then repository setup and pull, then the notification, so the
            // user is told only after the pull has been attempted.
            DriverRepository.init(applicationContext)
            DriverRepository.pullFromServer()
            NotificationHelper.sendDeviceLinkedNotification(applicationContext)
        }
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "device_link_check"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<LinkCheckWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an already queued request untouched, so calling schedule on every start
            // neither duplicates the work nor restarts its period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}
