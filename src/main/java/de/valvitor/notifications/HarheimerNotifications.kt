/*
 * Registers the app's notification channels and checks whether the app may post notifications.
 * Both take a Context, and the channel ids here are the ones notifications must name.
 */
package de.valvitor.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object HarheimerNotifications {
    // One channel for each kind of notification that the settings screen offers.
    private val channels = listOf(
        "news" to "News",
        "events" to "Termine",
        "matches" to "Punktspiele",
        "members" to "Mitglieder",
        "board" to "Vorstand",
    )

    /**
     * Each pair gives a channel id and the name users see in the system settings; every channel
     * gets default importance.
     */
    fun createChannels(context: Context) {
        NotificationManagerCompat.from(context).createNotificationChannels(
            channels.map { (id, name) -> NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT) },
        )
    }

    /**
     * From Android 13 the POST_NOTIFICATIONS runtime permission decides; on older versions, which
     * lack that permission, the user's app-level notification switch decides.
     */
    fun hasNotificationPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
}
