/*
 * Two-argument function object that forwards a team string and an enabled flag unchanged to the
 * view model's toggleTeam on each call.
 */
package de.valvitor.ui.screens.notifications

internal class ToggleTeam(
    private val receiver: NotificationSettingsViewModel,
) : Function2<String, Boolean, Unit> {
    override fun invoke(team: String, enabled: Boolean) {
        receiver.toggleTeam(team, enabled)
    }
}
