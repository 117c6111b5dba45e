/*
 * Works the Settings tab, the language sheet and the first-launch onboarding through Compose
 * semantics in a launched MainActivity. It covers what the switches store and whether the
 * notification work stays scheduled, the language change from the header and from Settings, and
 * export and import through answered file requests. It also covers the official source link and
 * the message shown when no app can open it. The helpers tap an item by scrolling it into view and
 * invoking its click action, and pick a switch by its position among the toggleable nodes.
 */
package com.lanmevan.driverdayplanner

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lanmevan.driverdayplanner.data.DriverRepository
import com.lanmevan.driverdayplanner.data.LanguageManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Settings tab, the language sheet and the first-launch onboarding. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Launches the app and opens the Settings tab before returning the scenario.
     */
    private fun openSettings(): ActivityScenario<MainActivity> = compose.launchApp().also { compose.click("Settings") }

    /**
     * Invokes the OnClick action directly instead of sending a touch gesture to the node's bounds.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * A switch is picked by its position among the toggleable nodes, so adding a switch or moving
     * one changes which setting an index reaches. The first test shows 0 is notifications, 1 is
     * warnings and 3 is the daily summary.
     */
    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index].performSemanticsAction(SemanticsActions.OnClick)

    /**
     * single needs the unique name to hold exactly one WorkInfo, and the state of that one entry
     * is returned.
     */
    private fun notificationWork() =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("driverdayplanner_notification_worker").get().single().state

    @Test fun switchesChangeTheSettingsKeepThemAndFollowTheScheduler() {
        openSettings()
        val stored = context.getSharedPreferences("schengen_settings", Context.MODE_PRIVATE)
        switch(0)
        // The default of true makes this fail unless false was actually stored.
        assertFalse(stored.getBoolean("notifications_enabled", true))
        assertEquals(WorkInfo.State.CANCELLED, notificationWork())
        switch(0)
        // After switching back on, the name still holds a single entry and it is not finished, so
        // the work was scheduled again and replaced the cancelled entry.
        assertFalse(notificationWork().isFinished)
        switch(1)
        switch(3)
        // Map equality means that exactly these three notif-prefixed keys are stored, so switch 2,
        // which was never touched, wrote nothing.
        assertEquals(mapOf("notifications_enabled" to true, "notify_warning" to false, "notify_daily" to true),
            stored.all.filterKeys { it.startsWith("notif") })
    }

    @Test fun choosingALanguageRebuildsTheAppInItFromTheHeaderAndFromSettings() {
        compose.launchApp()
        // The language control in the header is found by its content description, not by text.
        compose.onNodeWithContentDescription("Language").performClick()
        compose.onNodeWithText("Français").assertExists()
        compose.click("Deutsch")
        // Choosing a language passes through the splash again, so it is waited out before the
        // German labels are looked for.
        compose.awaitSplash()
        compose.onNodeWithText("Schengen-Tage").assertExists()
        // The header shows the flag of the chosen language.
        compose.onNodeWithText("🇩🇪").assertExists()
        compose.click("Einstellungen")
        // Matched as a substring, because the row's text holds more than this phrase.
        compose.onNodeWithText("Deutsch · Sprache wählen", substring = true).performScrollTo().performClick()
        compose.click("English")
        compose.awaitSplash()
        compose.onNodeWithText("Schengen Days").assertExists()
        assertEquals("en", LanguageManager.currentLanguage.value)
    }

    @Test fun onboardingAsksUntilALanguageIsChosen() {
        returningGuest()
        // After returningGuest only language_onboarded is removed, so the launch below shows the
        // language prompt again.
        context.getSharedPreferences("schengen_settings", Context.MODE_PRIVATE).edit().remove("language_onboarded").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitSplash()
            compose.click("Choose language")
            compose.click("Deutsch")
            compose.awaitSplash()
            compose.onNodeWithText("Schengen-Tage").assertExists()
        }
        // Choosing a language stores the onboarded flag, so the next launch does not ask again.
        assertTrue(LanguageManager.hasLanguageOnboarded())
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitSplash()
            compose.onNodeWithText("Wählen Sie Ihre Sprache").assertDoesNotExist()
        }
    }

    @Test fun exportWritesThePickedFileAndImportReadsOne() {
        val scenario = openSettings()
        storedDriver("Exported Ed", lastDays(3))
        val file = File.createTempFile("export", ".json")
        tap("Export data")
        // answerNextRequest returns the temp file's Uri as the picker's result, and the app writes
        // the export into it.
        scenario.answerNextRequest(Intent().setData(Uri.fromFile(file)))
        compose.onNodeWithText("Data exported").assertExists()
        assertTrue(file.readText().contains("Exported Ed"))

        // One valid day and one bad date, which the import is expected to drop.
        file.writeText("""[{"name":"Imported Ida","days":["2026-03-01","not-a-date"]}]""")
        tap("Import data")
        scenario.answerNextRequest(Intent().setData(Uri.fromFile(file)))
        compose.awaitText("Data imported")
        // The import replaces the list, so Exported Ed is gone and only Imported Ida remains.
        assertEquals(listOf("Imported Ida"), DriverRepository.drivers.value.map { it.name })
    }

    @Test fun officialSourceOpensTheLinkOrSaysNothingCan() {
        val scenario = openSettings()
        compose.onNodeWithText("Developed by Lanmevan").performScrollTo()
        compose.onNodeWithText("This is an independent app and is not affiliated with the European Union or any government.").assertExists()
        tap("Official source")
        scenario.onActivity {
            // nextStartedActivity is the intent that the tap started, and it must view the URL
            // from R.string.official_source_url.
            val opened = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(context.getString(R.string.official_source_url), opened.dataString)
        }
        // checkActivities(true) makes Robolectric refuse to start an intent that no activity
        // resolves, so the same tap now fails and the app shows its message instead.
        shadowOf(context as Application).checkActivities(true)
        tap("Official source")
        compose.onNodeWithText("No app can open this link").assertExists()
    }
}
