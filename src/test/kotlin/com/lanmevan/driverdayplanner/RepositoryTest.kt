/*
 * Checks DriverRepository's rules without the UI, on its shared state cleared before each test. A
 * name has its whitespace collapsed and trimmed and is cut to 60 characters, and a blank one is
 * refused. A shared driver whose id is already stored is refused. Import takes an array or an
 * object and drops bad entries, and garbage leaves the list unchanged. Export followed by import
 * gives the same list back. The last test creates server data through ApiClient and checks how
 * pullFromServer merges it with the local drivers and applies the server's settings.
 */
package com.lanmevan.driverdayplanner

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevan.driverdayplanner.data.ApiClient
import com.lanmevan.driverdayplanner.data.AuthManager
import com.lanmevan.driverdayplanner.data.DriverRepository
import com.lanmevan.driverdayplanner.data.LanguageManager
import com.lanmevan.driverdayplanner.data.SettingsManager
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The repository's rules: name cleaning, the shared-driver duplicate rule, import, and the pull's merge. */
@RunWith(AndroidJUnit4::class)
class RepositoryTest {
    @Before fun setUp() {
        DriverRepository.init(context)
        DriverRepository.clearAllDrivers()
    }

    private fun names() = DriverRepository.drivers.value.map { it.name }

    @Test fun addDriverCleansTheNameAndRefusesABlankOne() {
        // The runs of spaces and the tab collapse to one space and the ends are trimmed, which
        // gives Ana Novak.
        assertTrue(DriverRepository.addDriver("  Ana \t  Novak  "))
        // 70 characters are cut to the first 60.
        assertTrue(DriverRepository.addDriver("x".repeat(70)))
        // A blank name returns false and nothing is stored.
        assertFalse(DriverRepository.addDriver("   "))
        assertEquals(listOf("Ana Novak", "x".repeat(60)), names())
    }

    @Test fun aSharedDriverIsAddedOnceAndItsDaysAreNotMerged() {
        // The bad day string is dropped, so only 2026-05-01 is kept.
        val shared = JSONObject().put("id", "s1").put("name", "Sia").put("days", JSONArray(listOf("2026-05-01", "bad")))
        assertTrue(DriverRepository.addSharedDriver(shared))
        // put changes the same JSONObject, so this call sends id s1 again with new days. It is
        // refused, and the stored days stay those of the first call.
        assertFalse(DriverRepository.addSharedDriver(shared.put("days", JSONArray(listOf("2026-05-02")))))
        assertEquals(setOf(LocalDate.of(2026, 5, 1)), DriverRepository.getDriver("s1")!!.schengenDays)
    }

    @Test fun importTakesAnArrayOrAnObjectSkipsBadEntriesAndRefusesGarbage() {
        // Only Ari of the three entries is kept, because the blank name and the bare number 7 are
        // skipped. Of Ari's two days the impossible 2026-13-40 is dropped, which leaves one.
        assertTrue(DriverRepository.importDataJson("""[{"name":"Ari","days":["2026-01-02","2026-13-40"]},{"name":"  "},7]"""))
        assertEquals(listOf("Ari"), names())
        assertEquals(1, DriverRepository.drivers.value.single().schengenDays.size)
        // A second import replaces the list instead of adding to it, so only Bea remains.
        assertTrue(DriverRepository.importDataJson("""{"drivers":[{"id":"b1","name":"Bea"}]}"""))
        assertEquals(listOf("Bea"), names())
        assertFalse(DriverRepository.importDataJson("not json"))
        assertFalse(DriverRepository.importDataJson("  "))
        // A failed import changes nothing, so Bea is still the only driver.
        assertEquals(listOf("Bea"), names())
    }

    @Test fun exportThenImportGivesTheSameDrivers() {
        storedDriver("Cas", lastDays(3))
        storedDriver("Dan", emptyList())
        val before = DriverRepository.drivers.value
        val exported = DriverRepository.exportDataJson()
        DriverRepository.clearAllDrivers()
        assertTrue(DriverRepository.importDataJson(exported))
        // The lists are compared with equals, element by element, so the order must also survive
        // the round trip.
        assertEquals(before, DriverRepository.drivers.value)
    }

    @Test fun pullUnitesDaysKeepsLocalNamesAddsRemoteDriversAndAppliesSettings() {
        // Only this test needs the server, so it starts here and the finally block closes it.
        val server = startServer()
        try {
            AuthManager.init(context)
            LanguageManager.init(context)
            SettingsManager.init(context)
            val token = runBlocking { ApiClient.driverPinLogin("DRV001", "4821") }.getString("token")
            val remote = JSONArray()
                .put(JSONObject().put("id", "d1").put("name", "Server Name").put("days", JSONArray(listOf("2026-02-01", "2026-02-02"))))
                .put(JSONObject().put("id", "d2").put("name", "Remote Only").put("days", JSONArray(listOf("2026-02-03"))))
                .put(JSONObject().put("id", "d3").put("name", " "))
            // Stores three server drivers and the server settings. d1 shares its id with the local
            // driver about to be imported, d2 exists only on the server, and d3 has a blank name.
            runBlocking { ApiClient.syncData(token, remote.toString(), """{"language":"de","notificationsEnabled":false}""") }
            DriverRepository.importDataJson("""[{"id":"d1","name":"Local Name","days":["2026-02-02","2026-02-05"]}]""")
            // Logging in with the token and a minimal user gives pullFromServer the session it
            // reads.
            AuthManager.login(token, JSONObject().put("id", "u").put("driver_code", "DRV001"))

            // Both parts of the returned pair must be true.
            assertEquals(true to true, runBlocking { DriverRepository.pullFromServer() })
            // d1 keeps its local name, d2 is added and d3 is skipped because of its blank name,
            // which leaves two drivers.
            assertEquals(listOf("Local Name", "Remote Only"), names())
            // The days are united: the server's 02-01 and 02-02 plus the local 02-02 and 02-05
            // give three, with the shared 02-02 counted once.
            assertEquals(
                listOf("2026-02-01", "2026-02-02", "2026-02-05"),
                DriverRepository.getDriver("d1")!!.schengenDays.map { it.toString() }.sorted()
            )
            assertEquals("de", LanguageManager.currentLanguage.value)
            assertFalse(SettingsManager.notificationsEnabled.value)
        } finally {
            // Resets the shared singletons, so later tests start logged out, in English and with
            // notifications on.
            AuthManager.logout()
            LanguageManager.setLanguage("en")
            SettingsManager.setNotificationsEnabled(true)
            server.close()
        }
    }
}
