/*
 * Function object that reloads settings by calling the view model's load on each invocation.
 */
package de.valvitor.ui.screens.notifications

internal class LoadNotificationSettings(
    private val receiver: NotificationSettingsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        receiver.load()
    }
}
