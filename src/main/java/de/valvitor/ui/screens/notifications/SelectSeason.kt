/*
 * One-argument function object that passes the given season string unchanged to the view model's
 * selectSeason.
 */
package de.valvitor.ui.screens.notifications

internal class SelectSeason(
    private val receiver: NotificationSettingsViewModel,
) : Function1<String, Unit> {
    override fun invoke(season: String) {
        receiver.selectSeason(season)
    }
}
