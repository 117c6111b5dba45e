package com.lanmevan.driverdayplanner

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.ProgressBar
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.TestListenableWorkerBuilder
import com.lanmevan.driverdayplanner.data.DriverRepository
import com.lanmevan.driverdayplanner.widget.SchengenDaysWidgetProvider
import com.lanmevan.driverdayplanner.widget.WidgetUpdateWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppWidgetManager

/**
 * Robolectric draws each widget update into one shared view, which is safe on one thread only. The
 * provider updates from background coroutines, as a device's widget host allows, so here the
 * updates take turns and are counted.
 */
@Implements(AppWidgetManager::class)
class TakingTurnsWidgetManager : ShadowAppWidgetManager() {
    @Volatile var updates = 0

    @Implementation @Synchronized
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        super.updateAppWidget(appWidgetId, views)
        updates++
    }
}

/** The home-screen widget and its nightly refresh. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [TakingTurnsWidgetManager::class])
class WidgetTest {
    private val widgets get() = Shadow.extract<TakingTurnsWidgetManager>(AppWidgetManager.getInstance(context))

    @Before fun setUp() {
        DriverRepository.init(context)
        DriverRepository.clearAllDrivers()
    }

    /** The provider draws on background coroutines: waits until it has drawn the widget n times. */
    private fun awaitWidget(id: Int, updates: Int): View {
        val deadline = System.currentTimeMillis() + 5_000
        while (widgets.updates < updates) {
            check(System.currentTimeMillis() < deadline) { "the widget was drawn ${widgets.updates} times, not $updates" }
            Thread.sleep(20)
        }
        return synchronized(widgets) { widgets.getViewFor(id) }
    }

    // Adding a widget draws it twice: once as the first widget is enabled, once for its update.
    @Test fun showsTheFirstDriverInItsStatusColourAndOpensTheApp() {
        storedDriver("Wim", lastDays(65))
        val id = widgets.createWidget(SchengenDaysWidgetProvider::class.java, R.layout.widget_schengen_days)
        val view = awaitWidget(id, 2)
        assertEquals("Wim", view.findViewById<TextView>(R.id.widget_driver_name).text.toString())
        val days = view.findViewById<TextView>(R.id.widget_days_remaining)
        assertEquals("25", days.text.toString())
        assertEquals(context.getColor(R.color.status_warning), days.currentTextColor)
        assertEquals(65, view.findViewById<ProgressBar>(R.id.widget_progress).progress)
        view.findViewById<View>(R.id.widget_container).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(context as Application).nextStartedActivity.component!!.className)
    }

    @Test fun withNoDriversShowsTheAppNameAndTheWorkerRefreshesIt() {
        val id = widgets.createWidget(SchengenDaysWidgetProvider::class.java, R.layout.widget_schengen_days)
        val empty = awaitWidget(id, 2)
        assertEquals("Driver Day Planner", empty.findViewById<TextView>(R.id.widget_driver_name).text.toString())
        assertEquals("No drivers yet", empty.findViewById<TextView>(R.id.widget_days_label).text.toString())
        storedDriver("Ana", emptyList())
        runBlocking { TestListenableWorkerBuilder<WidgetUpdateWorker>(context).build().doWork() }
        val refreshed = awaitWidget(id, 3)
        assertEquals("Ana", refreshed.findViewById<TextView>(R.id.widget_driver_name).text.toString())
        assertEquals("90", refreshed.findViewById<TextView>(R.id.widget_days_remaining).text.toString())
    }
}
