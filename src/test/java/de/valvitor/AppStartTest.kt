/*
 * Tests what happens when the app starts. The application must create its channels and its image
 * loader's disk cache. MainActivity must request the notification permission, and the screen must
 * follow the answer. A route passed in an intent must open its screen.
 */
package de.valvitor

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import de.valvitor.ui.navigation.Routes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
class AppStartTest {
    /**
     * The application Robolectric built for this test, cast so its own members can be reached.
     */
    private val app get() = RuntimeEnvironment.getApplication() as HarheimerApplication

    @Test
    fun `application creates the channels and builds the image loader`() {
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        // Sorted, so the order in which the channels were created does not matter.
        assertEquals(listOf("board", "events", "matches", "members", "news"), channels.sorted())
        val diskCache = app.newImageLoader().diskCache!!
        assertEquals(app.cacheDir.resolve("image_cache"), diskCache.directory.toFile())
        // 75 MiB, that is 75 × 1024 × 1024 = 78,643,200 bytes.
        assertEquals(75L * 1024 * 1024, diskCache.maxSize)
    }

    /** Answers the newest permission request as the system's dialog would. */
    private fun ScreenDriver.answerPermission(granted: Boolean) {
        // Robolectric records the permission request as an activity started for result; its intent
        // is needed to route the answer back.
        val request = shadowOf(activity).nextStartedActivityForResult
        // Granting also updates the app's permission state, so later checkSelfPermission calls see
        // the grant.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The extras carry the permission names and results in the form the platform's dialog
        // returns them, so the activity's result callback can read them.
        shadowOf(activity).receiveResult(
            request.intent, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)),
        )
        // One pump lets the callback's state change recompose the screen.
        pump()
    }

    @Test
    fun `activity asks for the permission until granted, and the card's button asks and follows the answer`() {
        val screen = ScreenDriver("token-anna").waitFor("noch nicht erlaubt")
        // A first launch without the permission asks for it at once.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(screen.activity).lastRequestedPermission.requestedPermissions.toList())
        screen.answerPermission(granted = false)
        // After a refusal, the card's button asks again.
        screen.click("Benachrichtigungen erlauben")
        screen.answerPermission(granted = true)
        screen.waitFor("im Android-System erlaubt.")
        screen.close()

        // A new launch with the permission already granted neither asks nor shows the button.
        val granted = ScreenDriver("token-anna").waitFor("im Android-System erlaubt.")
        assertNull(shadowOf(granted.activity).lastRequestedPermission)
        assertFalse("Benachrichtigungen erlauben" in granted.texts())
        granted.close()
    }

    @Test
    fun `a notification route opens its screen once, at launch and through onNewIntent, and a blank one does nothing`() {
        val screen = ScreenDriver("token-anna", route = Routes.NOTIFICATION_SETTINGS).waitUntilLoaded()
        // The same route again through onNewIntent, then a blank route, must push no further
        // entry.
        screen.controller.newIntent(Intent().putExtra(MainActivity.EXTRA_NOTIFICATION_ROUTE, Routes.NOTIFICATION_SETTINGS))
        screen.controller.newIntent(Intent().putExtra(MainActivity.EXTRA_NOTIFICATION_ROUTE, " "))
        screen.pump()
        assertTrue("Benachrichtigungszeit" in screen.texts())
        // "Zurück" would appear only with an entry below, so its absence shows that the route was
        // not stacked twice.
        assertFalse("Zurück" in screen.texts())
        screen.close()
    }
}
