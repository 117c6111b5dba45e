/*
 * Drives a first launch of MainActivity from the package's launcher intent under Robolectric with
 * native graphics, against a local ApiServer started before the test and closed after it. The test
 * walks the language choice, the splash and the guest entry. Inside the live activity it checks
 * the permissions asked for, a notification channel and a registered network callback, and saves a
 * screenshot. It then checks the three unique work names and the tabs. A second launch with the
 * same intent depends on the state the first one left, and checks that onboarding and login are
 * skipped.
 */
package com.lanmevan.driverdayplanner

import android.Manifest
import android.app.NotificationManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ApiServer

/** The start: what the launcher does on a first launch, with the server stand-in running. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartHost::class)
class LaunchTest {
    /**
     * The empty rule starts no activity of its own, so each ActivityScenario.launch below supplies
     * the content that the rule's finders search.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: ApiServer

    @Before fun setUp() { server = startServer() }
    @After fun tearDown() = server.close()

    @Test fun launcherStartsTheAppWithOnboardingLoginAndTabs() {
        // The intent comes from the package manager rather than being built by hand, so the test
        // throws here if the manifest declares no launcher entry for this package.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.onNodeWithText("Choose your language").assertIsDisplayed()
            compose.click("🇬🇧 English")
            // The splash is waited out between the language choice and the guest button, because
            // that button is only looked for once the splash has gone.
            compose.awaitSplash()
            compose.click("Continue as guest")
            // The guest button must be gone, and not just the tabs shown, to prove that the login
            // screen closed.
            compose.onNodeWithText("Continue as guest").assertDoesNotExist()
            compose.onNodeWithText("Schengen Days").assertIsDisplayed()
            compose.onNodeWithText("No drivers yet").assertIsDisplayed()

            scenario.onActivity { activity ->
                val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
                assertTrue(asked.containsAll(listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)))
                assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("schengen_critical"))
                // A non-empty callback list shows that a network callback was registered by the
                // time the first screen settled.
                assertFalse(shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
                save(pixelCopy(activity), "launch.png")
            }
            val work = WorkManager.getInstance(context)
            // Each unique name must hold exactly one WorkInfo. The name is passed as the assertion
            // message, so a failure tells which work is missing.
            for (name in listOf("driverdayplanner_notification_worker", "widget_nightly_update", "device_link_check")) {
                assertEquals(name, 1, work.getWorkInfosForUniqueWork(name).get().size)
            }

            compose.click("Account")
            compose.onNodeWithText("Guest mode").assertIsDisplayed()
            compose.click("Settings")
            compose.onNodeWithText("Enable notifications").assertIsDisplayed()
            compose.click("Drivers")
            compose.onNodeWithText("Schengen Days").assertIsDisplayed()
        }
        // Later launches go straight to the app.
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.awaitSplash()
            compose.onNodeWithText("Schengen Days").assertIsDisplayed()
            compose.onNodeWithText("Continue as guest").assertDoesNotExist()
        }
    }

    /**
     * Copies the window into a bitmap the size of the decor view. PixelCopy reports through a
     * callback posted to the main looper. Idling that looper runs the callback before result is
     * read, and the -1 would remain if it never ran, which fails the SUCCESS check.
     */
    private fun pixelCopy(activity: MainActivity): Bitmap {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PixelCopy.SUCCESS, result)
        return bitmap
    }

    private fun save(bitmap: Bitmap, name: String) {
        // The path is relative to the working directory of the test run, and mkdirs creates
        // target/screenshots when it is missing. PNG is lossless, so the quality value of 100 has
        // no effect.
        val file = File("target/screenshots/$name").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
