/*
 * Route names for navigation, also passed in notification intents to pick a screen.
 */
package de.valvitor.ui.navigation

object Routes {
    const val NEWS = "news"
    const val NOTIFICATION_SETTINGS = "notification_settings"
}
