package com.lanmevan.driverdayplanner

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.ProgressBar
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
import android.os.Looper

/** The home-screen widget and its nightly refresh. */
@RunWith(AndroidJUnit4::class)
class WidgetTest {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))

    @Before fun setUp() {
        DriverRepository.init(context)
        DriverRepository.clearAllDrivers()
    }

    /** The provider draws on a background coroutine: waits until the widget shows the text. */
    private fun awaitWidget(id: Int, name: String): View {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val view = widgets.getViewFor(id)
            val shown = listOf(R.id.widget_driver_name, R.id.widget_days_remaining, R.id.widget_days_label)
                .map { view.findViewById<TextView>(it).text.toString() }
            // The provider applies its views on its own thread: give it time to finish.
            if (shown[0] == name && shown.none { it.isEmpty() }) return Thread.sleep(200).let { widgets.getViewFor(id) }
            Thread.sleep(20)
        }
        error("the widget never showed $name")
    }

    @Test fun showsTheFirstDriverInItsStatusColourAndOpensTheApp() {
        storedDriver("Wim", lastDays(65))
        val id = widgets.createWidget(SchengenDaysWidgetProvider::class.java, R.layout.widget_schengen_days)
        val view = awaitWidget(id, "Wim")
        val days = view.findViewById<TextView>(R.id.widget_days_remaining)
        assertEquals("25", days.text.toString())
        assertEquals(context.getColor(R.color.status_warning), days.currentTextColor)
        assertEquals(65, view.findViewById<ProgressBar>(R.id.widget_progress).progress)
        view.findViewById<View>(R.id.widget_container).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(context as Application).nextStartedActivity.component!!.className)
    }

    @Test fun withNoDriversShowsTheAppNameAndTheWorkerRefreshesIt() {
        val id = widgets.createWidget(SchengenDaysWidgetProvider::class.java, R.layout.widget_schengen_days)
        val empty = awaitWidget(id, "Driver Day Planner")
        assertEquals("No drivers yet", empty.findViewById<TextView>(R.id.widget_days_label).text.toString())
        storedDriver("Ana", emptyList())
        runBlocking { TestListenableWorkerBuilder<WidgetUpdateWorker>(context).build().doWork() }
        assertEquals("90", awaitWidget(id, "Ana").findViewById<TextView>(R.id.widget_days_remaining).text.toString())
    }
}
