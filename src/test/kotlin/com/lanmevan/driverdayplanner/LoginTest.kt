/*
 * Tests the login screen's flows against a local ApiServer: email and password sign-in, password
 * reset by code, account creation with its input checks, driver code and PIN, the QR token, the
 * device link worker and the Account tab. Accounts are set up directly through ApiClient, using
 * the code that the server holds in its outbox, so the UI only has to log in. Most tests reach the
 * login screen through launchToLogin and then wait on AuthManager.currentUser, not on a screen.
 */
package com.lanmevan.driverdayplanner

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.TestListenableWorkerBuilder
import com.lanmevan.driverdayplanner.data.ApiClient
import com.lanmevan.driverdayplanner.data.AuthManager
import com.lanmevan.driverdayplanner.data.DriverRepository
import com.lanmevan.driverdayplanner.notifications.LinkCheckWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer

/** The login screen, driver log-in, the device link check and the Account tab, against the server stand-in. */
@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: ApiServer

    @Before fun setUp() { server = startServer() }
    @After fun tearDown() = server.close()

    /** A launch of a user who has neither logged in nor chosen to go on as a guest. */
    private fun launchToLogin(): ActivityScenario<MainActivity> {
        val scenario = compose.launchApp()
        // The flag is written after launchApp and the activity is recreated only afterwards, so
        // the rebuilt activity starts with skip_login false whatever launchApp left in app_state.
        // commit writes synchronously, so the value is stored before recreate.
        context.getSharedPreferences("app_state", Context.MODE_PRIVATE).edit().putBoolean("skip_login", false).commit()
        scenario.recreate()
        compose.awaitSplash()
        return scenario
    }

    /**
     * performTextReplacement replaces the whole field, so typing twice into the same label
     * overwrites the text instead of appending to it; the password retries rely on this.
     */
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextReplacement(text)

    /** Login sets the flag before the user, off the main thread, so this waits for the user. */
    private fun awaitLoggedIn() = compose.waitUntil(10_000) { AuthManager.currentUser.value != null }

    /**
     * Registers the address, verifies it with the newest code that the server's outbox holds for
     * it, and then sets the password, all blocking. The admin role given here is what the sign-in
     * test reads back after login.
     */
    private fun account(email: String, password: String) = runBlocking {
        ApiClient.register("Ada", email, "admin")
        ApiClient.verify(email, server.lastCode(email))
        ApiClient.registerPassword("Ada", email, password, "admin")
    }

    @Test fun signInShowsTheServersErrorThenLogsIn() {
        account("ada@example.com", "secret1")
        launchToLogin()
        type("Email", "ada@example.com")
        // A wrong password first, so the server's error text must appear before the correct
        // password is tried.
        type("Password", "wrong-pass")
        compose.click("Log in")
        compose.awaitText("Invalid email or password")
        type("Password", "secret1")
        compose.click("Log in")
        awaitLoggedIn()
        compose.onNodeWithText("Continue as guest").assertDoesNotExist()
        assertEquals("admin", AuthManager.currentUser.value!!.role)
    }

    @Test fun forgotPasswordSendsACodeAndTheCodeSetsANewPassword() {
        account("bo@example.com", "secret1")
        launchToLogin()
        // Tapped while the Email field is empty, the link only shows a hint; the second tap, after
        // an address is typed, asks the server for a code.
        compose.click("Forgot password?")
        compose.onNodeWithText("Enter your email first").assertExists()
        type("Email", "bo@example.com")
        compose.click("Forgot password?")
        compose.awaitText("Enter the code we e-mailed you")
        type("Code", server.lastCode("bo@example.com"))
        type("New password", "brand-new")
        // The code and the new password are submitted through the same Log in button.
        compose.click("Log in")
        awaitLoggedIn()
        // A direct login with the new password shows that the server stored it, and not only that
        // the app logged in.
        assertTrue(runBlocking { ApiClient.loginPassword("bo@example.com", "brand-new") }.getBoolean("success"))
    }

    @Test fun createAccountChecksItsInputThenVerifiesTheEmailedCode() {
        launchToLogin()
        compose.click("Create account")
        compose.click("I am a driver")
        type("Email", "cy@example.com")
        type("Password", "12345")
        type("Confirm password", "12345")
        // Both the mode tab and the submit button read Create account, so the lambda clicks the
        // second matching node each time.
        val submit = { compose.onAllNodesWithText("Create account")[1].performClick() }
        // Each submit fixes one fault and reveals the next, in order: the privacy policy, then the
        // length (12345 is 5 characters, under the minimum of 6), then the match between the two
        // fields.
        submit()
        compose.onNodeWithText("Accept the privacy policy").assertExists()
        // onNode needs exactly one match, so the privacy checkbox must be the only toggleable node
        // on this form.
        compose.onNode(isToggleable()).performClick()
        submit()
        compose.onNodeWithText("Password min 6 chars").assertExists()
        type("Password", "secret1")
        submit()
        compose.onNodeWithText("Passwords do not match").assertExists()
        type("Confirm password", "secret1")
        submit()
        compose.awaitText("Enter the code we e-mailed you")
        compose.click("Resend code")
        compose.awaitText("Code resent")
        // Registration and the resend each leave one mail for this address in the outbox, which
        // makes two. lastCode then supplies the newer code.
        assertEquals(2, server.outbox.count { it.first == "cy@example.com" })
        type("Code", server.lastCode("cy@example.com"))
        compose.click("Log in")
        awaitLoggedIn()
        assertEquals("driver", AuthManager.currentUser.value!!.role)
        assertTrue(runBlocking { ApiClient.loginPassword("cy@example.com", "secret1") }.getBoolean("success"))
    }

    @Test fun driverLogsInWithCodeAndPinOrWithTheQrToken() {
        val scenario = launchToLogin()
        compose.click("Driver login")
        // Spaces and lower case are typed on purpose: the later check expects DRV001, so the code
        // is trimmed and upper-cased somewhere between the field and the stored user.
        type("Driver code", " drv001 ")
        type("PIN", "0000")
        compose.click("Log in as driver")
        compose.awaitText("Invalid driver code or PIN")
        type("PIN", "4821")
        compose.click("Log in as driver")
        awaitLoggedIn()
        assertEquals("DRV001", AuthManager.currentUser.value!!.driverCode)

    }

    @Test fun driverLogsInWithTheScannedQrToken() {
        val scenario = launchToLogin()
        compose.click("Driver login")
        compose.click("Log in with QR")
        // answerNextRequest replies to the scan request with a SCAN_RESULT extra, so no camera
        // runs. That token logs the device in as DRV002.
        scenario.answerNextRequest(Intent().putExtra("SCAN_RESULT", "qr-drv002-2c9d"))
        awaitLoggedIn()
        assertEquals("DRV002", AuthManager.currentUser.value!!.driverCode)
    }

    @Test fun linkCheckLogsInOnceAnAdminLinksTheDevice() = runBlocking {
        launchToLogin()
        compose.click("Driver login")
        compose.onNodeWithText("Show this code to your admin to link this device").assertExists()
        // A new worker is built for each run, and doWork is called directly inside runBlocking
        // because it suspends.
        val worker = { TestListenableWorkerBuilder<LinkCheckWorker>(context).build() }
        // Before the server links the device, a run must leave the user logged out.
        worker().doWork()
        assertFalse(AuthManager.isLoggedIn.value)

        // Links this install's device UUID to DRV001 on the server, where the next run of the
        // worker finds it.
        server.linkDevice(AuthManager.getDeviceUUID(), "DRV001")
        worker().doWork()
        assertEquals("DRV001", AuthManager.currentUser.value!!.driverCode)
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        // single also asserts that exactly one notification was posted.
        assertEquals("Device linked", posted.single().extras.getString("android.title"))
        compose.onNodeWithText("Continue as guest").assertDoesNotExist()

        // Logged in, the check asks nothing and changes nothing.
        server.close()
        // With the server closed, any request would fail; the user staying DRV001 shows that this
        // run left the session alone.
        worker().doWork()
        assertEquals("DRV001", AuthManager.currentUser.value!!.driverCode)
    }

    @Test fun accountTabShowsTheUserSyncsAndLogsOutOrTheGuestsDrivers() {
        compose.launchApp()
        storedDriver("Local Lea", emptyList())
        compose.click("Account")
        compose.onNodeWithText("1 drivers on this device").assertExists()
        compose.click("Reset login modes")
        // The default of true makes this fail if the key were simply missing, so the reset must
        // store skip_login as false.
        assertFalse(context.getSharedPreferences("app_state", Context.MODE_PRIVATE).getBoolean("skip_login", true))
        compose.click("Log in")
        compose.click("Driver login")
        type("Driver code", "DRV001")
        type("PIN", "4821")
        compose.click("Log in as driver")
        awaitLoggedIn()
        compose.awaitText("DRV001")
        compose.onNodeWithText("Driver").assertExists()
        // A driver added after login gives the sync something to send.
        storedDriver("Synced Sam", emptyList())
        compose.click("Sync now")
        compose.waitUntil(10_000) {
            // Polls the server for the first driver's id until getSharedDriver reports success.
            // optBoolean gives false while the key is absent, so an error reply keeps the wait
            // going.
            runBlocking { ApiClient.getSharedDriver(DriverRepository.drivers.value.first().id) }.optBoolean("success")
        }
        compose.click("Log out")
        assertFalse(AuthManager.isLoggedIn.value)
        // Logging out clears the drivers on the device as well as the session.
        assertTrue(DriverRepository.drivers.value.isEmpty())
        compose.onNodeWithText("Guest mode").assertExists()
    }
}
