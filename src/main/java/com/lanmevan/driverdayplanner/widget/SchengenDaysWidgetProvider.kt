/*
 * Renders a home-screen widget showing how many Schengen days the first stored driver has left.
 * The system callbacks and the companion's updateAllWidgets, which WidgetUpdateWorker calls, all
 * funnel into updateAppWidgets. That method loads drivers from DriverRepository in an IO
 * coroutine. It computes days used, remaining and status once, then builds and pushes one
 * RemoteViews per widget id. With no drivers it shows a placeholder, and a tap on any widget opens
 * MainActivity.
 */
package com.lanmevan.driverdayplanner.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.lanmevan.driverdayplanner.MainActivity
import com.lanmevan.driverdayplanner.R
import com.lanmevan.driverdayplanner.data.DriverRepository
import com.lanmevan.driverdayplanner.data.SchengenStatus
import com.lanmevan.driverdayplanner.logic.SchengenCalculator
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * AppWidgetProvider for the Schengen Days Tracker widget.
 * Refreshed daily shortly after midnight by WidgetUpdateWorker.
 */
class SchengenDaysWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        updateAppWidgets(context, appWidgetManager, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // onEnabled receives no ids, so it looks up every placed instance itself.
        updateAllWidgets(context)
    }

    companion object {
        /**
         * Update all instances of the widget.
         */
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, SchengenDaysWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            // Skips the coroutine when no instances are placed, for example when the worker runs
            // with none on the home screen.
            if (appWidgetIds.isNotEmpty()) {
                updateAppWidgets(context, appWidgetManager, appWidgetIds)
            }
        }

        private fun updateAppWidgets(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
        ) {
            // Callers return at once; the views are pushed later from the IO dispatcher.
            CoroutineScope(Dispatchers.IO).launch {
                // The repository is initialised before drivers is read, since the provider may run
                // without any screen having done so.
                DriverRepository.init(context)
                val drivers = DriverRepository.drivers.value

                // Calculate state for the first driver (primary Schengen tracker)
                val today = LocalDate.now()
                // Only the first driver is tracked; an empty list gives null and the placeholder
                // branch.
                val mainDriver = drivers.firstOrNull()
                // A null driver or null schengenDays counts as 0 days used.
                val daysUsed = mainDriver?.schengenDays?.let {
                    SchengenCalculator.calculateDaysUsed(it, today)
                } ?: 0
                // Not clamped here: e.g. 75 days used gives 15 remaining, and 95 used gives -5.
                val daysRemaining = SchengenCalculator.MAX_DAYS - daysUsed
                // Status comes from the unclamped value, so an overstay such as -5 still reaches
                // getStatus.
                val status = SchengenCalculator.getStatus(daysRemaining)

                // Resolved once outside the loop; any status other than CRITICAL or WARNING gets
                // the safe colour.
                val textColor = when (status) {
                    SchengenStatus.CRITICAL -> context.getColor(R.color.status_critical)
                    SchengenStatus.WARNING -> context.getColor(R.color.status_warning)
                    else -> context.getColor(R.color.status_safe)
                }

                // Every id gets identical content but its own freshly inflated RemoteViews.
                for (appWidgetId in appWidgetIds) {
                    val views = RemoteViews(context.packageName, R.layout.widget_schengen_days)

                    if (mainDriver != null) {
                        views.setTextViewText(R.id.widget_driver_name, mainDriver.name)
                        // Overstays display 0 while the colour still reflects the real status.
                        views.setTextViewText(R.id.widget_days_remaining, daysRemaining.coerceAtLeast(0).toString())
                        views.setTextViewText(R.id.widget_days_label, context.getString(R.string.days_left))
                        // Clamped to the bar's max so overstays show a full bar.
                        views.setProgressBar(R.id.widget_progress, SchengenCalculator.MAX_DAYS, daysUsed.coerceAtMost(SchengenCalculator.MAX_DAYS), false)

                        // Set the text colour based on status
                        views.setInt(
                            R.id.widget_days_remaining,
                            "setTextColor",
                            textColor
                        )
                    } else {
                        // The text colour is not set here, so the layout's own colour applies.
                        views.setTextViewText(R.id.widget_driver_name, context.getString(R.string.app_name))
                        views.setTextViewText(R.id.widget_days_remaining, "—")
                        views.setTextViewText(R.id.widget_days_label, context.getString(R.string.no_drivers_yet))
                        views.setProgressBar(R.id.widget_progress, SchengenCalculator.MAX_DAYS, 0, false)
                    }

                    // Tap to open the app
                    val intent = Intent(context, MainActivity::class.java)
                    // Request code 0 with FLAG_UPDATE_CURRENT makes all instances share one
                    // PendingIntent. FLAG_IMMUTABLE is required when targeting Android 12 and
                    // later.
                    val pendingIntent = PendingIntent.getActivity(
                        context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

                    // The whole view is replaced, which is why both branches set the name, count,
                    // label and progress.
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                }
            }
        }
    }
}
