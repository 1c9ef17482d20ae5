/*
 * Drives the notification settings screen against the club API stub. It covers push token
 * registration on resume and loading seasons and teams. It also covers saving each kind of change
 * to the server, the errors shown after a refused sign-in, and the back button.
 */
package de.valvitor

import androidx.activity.compose.setContent
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import clubapi.ClubApiStub
import de.valvitor.ui.navigation.NavGraph
import de.valvitor.ui.navigation.Routes
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
class NotificationSettingsTest {
    /**
     * The SharedPreferences file that NotificationPreferencesRepository writes its local copy to.
     */
    private val localPreferences get() = RuntimeEnvironment.getApplication().getSharedPreferences("notification_preferences", 0)

    /**
     * What the stub stored for Anna Becker, or an empty object before anything is saved, so
     * optString and optBoolean then give the test's fallbacks.
     */
    private fun ScreenDriver.saved() = server.preferencesOf("Anna Becker") ?: JSONObject()

    @Test
    fun `resume sends the push token when signed in, also with a refresh token alone, and not when signed out`() {
        val anna = ScreenDriver("token-anna")
        // Registration happens on resume without any click, so the test only waits for the stub to
        // hold one token.
        anna.waitUntil("registration") { anna.server.pushTokensOf("Anna Becker").size == 1 }
        anna.close()
        // Only a refresh token is stored, so the first calls get a 401 and the authenticator
        // trades the refresh token.
        val ben = ScreenDriver(null, refreshToken = "refresh-ben").waitUntilLoaded()
        ben.waitUntil("registration") { ben.server.pushTokensOf("Ben Krause").size == 1 }
        // Exactly one refresh request is made, however many calls the screen makes.
        assertEquals(1, ben.server.log.count { it.startsWith("POST /api/auth/refresh") })
        ben.close()
        // With no tokens at all the screen reports that no one is signed in, and no push token is
        // sent.
        val signedOut = ScreenDriver(null).waitFor("Nicht angemeldet.")
        assertTrue(signedOut.server.log.none { it.startsWith("POST /api/push-tokens") })
        signedOut.close()
    }

    @Test
    fun `load takes the default season, drops stale teams, finds own teams and the board card follows the roles`() {
        val data = JSONObject(ClubApiStub::class.java.getResource("/club-data.json")!!.readText())
        // One slug belongs to the loaded teams and one does not; the load keeps only the first.
        data.getJSONObject("defaultPreferences").put("selectedTeamSlugs", JSONArray(listOf("herren-2", "herren-2-2019")))
        val anna = ScreenDriver("token-anna", server = ClubApiStub(data)).waitUntilLoaded().waitFor("Vorstand")
        // The stub logs each call with its query, so this checks that the teams were loaded for
        // the default season 2026/27.
        assertTrue(anna.server.log.any { it.startsWith("GET /api/mannschaften season=2026/27 ") })
        // before = true because a team's checkbox comes before its name.
        assertTrue(anna.isOn("Herren II", before = true))
        assertTrue("Erkannte eigene Mannschaft: Herren II" in anna.texts())
        // The dropped slug is gone from the local copy too.
        assertEquals("[\"herren-2\"]", JSONObject(localPreferences.getString("preferences", null)!!).getString("selectedTeamSlugs"))
        anna.click("Android-Gerät jetzt registrieren")
        anna.waitFor("Dieses Android-Gerät wurde beim Server registriert.")
        anna.close()
        // Ben's name matches a player of another team.
        val ben = ScreenDriver("token-ben").waitFor("Erkannte eigene Mannschaft: Damen I")
        // Twenty pumps give the status call time to answer before checking that the board card is
        // absent.
        repeat(20) { ben.pump() }
        // Ben's roles do not show the board card.
        assertFalse("Vorstand" in ben.texts())
        ben.close()
    }

    @Test
    fun `a time, a switch, a season and a team reach the server, and the stored season is loaded next time`() {
        val anna = ScreenDriver("token-anna").waitUntilLoaded()
        // Clicking a time option saves it without a further step.
        anna.click("07:30")
        anna.waitUntil("time saved") { anna.saved().optString("notificationTime") == "07:30" }
        anna.toggle("Neue News")
        // The fallback true lets the wait end only once false has actually been stored.
        anna.waitUntil("switch saved") { !anna.saved().optBoolean("newNews", true) }
        assertFalse(anna.isOn("Neue News"))
        // Choosing another season reloads the teams, and that season's list includes "Jugend".
        anna.click("2025/26")
        anna.waitFor("Jugend")
        anna.toggle("Herren I", before = true)
        // After ticking that team in the other season, the saved selection holds only that one
        // slug.
        anna.waitUntil("team saved") { anna.saved().optJSONArray("selectedTeamSlugs")?.toString() == "[\"herren-1-2025\"]" }
        assertEquals("2025/26", anna.saved().getString("selectedTeamSeason"))
        anna.close()
        // A new screen on the same stub loads the stored season and so shows "Jugend" again.
        ScreenDriver("token-anna", server = anna.server).waitFor("Jugend").close()
    }

    @Test
    fun `a refused sign-in shows the local settings, the load error with retry, a save error and a registration error`() {
        // commit writes synchronously, so the activity started next reads this copy.
        localPreferences.edit().putString("preferences", """{"newNews":false}""").commit()
        // The stub refuses this token and no refresh token is stored, so the refresh gives up and
        // loading fails.
        val screen = ScreenDriver("token-expired").waitFor("Noch einmal versuchen")
        // The switch still shows the local copy's newNews = false.
        assertFalse(screen.isOn("Neue News"))
        screen.click("Noch einmal versuchen")
        screen.waitUntil("reload") {
            // Retrying requests the teams a second time, and the retry button shows again because
            // the load fails again.
            screen.server.log.count { it.startsWith("GET /api/mannschaften ") } == 2 && "Noch einmal versuchen" in screen.texts()
        }
        // Toggling a switch tries to save it and fails.
        screen.toggle("Geburtstage")
        screen.click("Android-Gerät jetzt registrieren")
        // The load, the save and the registration each report "Nicht angemeldet.", so the text
        // appears three times.
        screen.waitUntil("three errors") { screen.texts().count { it == "Nicht angemeldet." } == 3 }
        screen.close()
    }

    @Test
    fun `the back button shows while an entry lies below and pops it`() {
        val screen = ScreenDriver("token-anna")
        var navController: NavHostController? = null
        (screen.activity as MainActivity).setContent {
            navController = rememberNavController()
            NavGraph(navController, hiltViewModel())
        }
        // Waits for the new content to compose, then for its own load.
        screen.waitUntil("new content") { navController != null }.waitUntilLoaded()
        assertFalse("Zurück" in screen.texts())
        // Navigating to the same route puts an entry below the new one, so the back button
        // appears.
        navController!!.navigate(Routes.NOTIFICATION_SETTINGS)
        screen.waitFor("Zurück").click("Zurück")
        // After the pop only one entry is left and the button disappears.
        screen.waitUntil("pop") { navController!!.previousBackStackEntry == null && "Zurück" !in screen.texts() }
        screen.close()
    }
}
