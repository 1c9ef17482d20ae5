/*
 * Holds the notification settings screen's state in one StateFlow and fills it from four
 * repositories. Loading reads the preferences remotely, falling back to local storage, then picks
 * a season and fetches that season's teams. loadTeams is the shared step that trims the selected
 * team slugs to existing teams, saves them and rebuilds the whole state. Edits go through update,
 * which saves locally at once and remotely in the background. Every action launches in
 * viewModelScope, so the state write that finishes last wins.
 */
package de.valvitor.ui.screens.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import de.valvitor.repositories.LoginRepository
import de.valvitor.repositories.MannschaftenRepository
import de.valvitor.repositories.NotificationPreferences
import de.valvitor.repositories.NotificationPreferencesRepository
import de.valvitor.repositories.PushTokenRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class NotificationSettingsViewModel @Inject constructor(
    private val preferencesRepository: NotificationPreferencesRepository,
    private val mannschaftenRepository: MannschaftenRepository,
    private val loginRepository: LoginRepository,
    private val pushTokenRepository: PushTokenRepository,
) : ViewModel() {
    /**
     * Only the read-only view is exposed. Every change replaces the whole UiState value.
     */
    private val _state = MutableStateFlow(NotificationSettingsUiState())
    val state: StateFlow<NotificationSettingsUiState> = _state

    init {
        // Loading starts as soon as the ViewModel is created, so the screen needs no explicit
        // first call.
        load()
    }

    fun load() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null, saveError = null)
            // A failed remote load silently falls back to the locally stored preferences. It never
            // sets error.
            val settings = preferencesRepository.loadRemote().getOrElse {
                preferencesRepository.loadLocal()
            }
            // A failed status call or a missing user gives an empty name.
            val currentUserName = loginRepository.status().getOrNull()?.user?.name.orEmpty()
            // A failed season fetch is tolerated. Seasons becomes an empty list and no server
            // default is known.
            val seasonsResponse = mannschaftenRepository.fetchSeasons().getOrNull()
            val seasons = seasonsResponse?.seasons.orEmpty()
            // The season is the saved one, else the server default if not blank, else the first
            // listed season, else null. Example: nothing saved, default "  ", seasons ["2023/24",
            // "2024/25"] gives "2023/24".
            val selectedSettings = settings.copy(
                selectedTeamSeason = settings.selectedTeamSeason
                    ?: seasonsResponse?.defaultSeason?.takeIf(String::isNotBlank)
                    ?: seasons.firstOrNull(),
            )
            // syncRemote stays false here, so trimming slugs during the initial load is saved only
            // locally.
            loadTeams(selectedSettings, seasons, currentUserName)
        }
    }

    fun selectSeason(season: String) {
        // Settings are taken from the current state before launching. The season list and user
        // name are reused rather than fetched again.
        val settings = _state.value.settings.copy(selectedTeamSeason = season)
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null, saveError = null)
            // syncRemote is true, so the new season and trimmed slugs are pushed to the server. A
            // push failure shows as saveError, not error.
            loadTeams(settings, _state.value.seasons, _state.value.currentUserName, syncRemote = true)
        }
    }

    fun update(settings: NotificationPreferences) {
        // Saving locally first keeps the change even if the remote save fails. A successful remote
        // save replaces the settings with the server's returned copy, unless a newer change was made.
        preferencesRepository.saveLocal(settings)
        // The screen shows the new settings immediately, before the remote save returns.
        _state.value = _state.value.copy(settings = settings, saveError = null)
        viewModelScope.launch {
            preferencesRepository.saveRemote(settings)
                .onSuccess { saved ->
                    if (_state.value.settings == settings) _state.value = _state.value.copy(settings = saved, saveError = null)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        saveError = error.message ?: "Benachrichtigungseinstellungen konnten nicht gespeichert werden.",
                    )
                }
        }
    }

    fun toggleTeam(slug: String, selected: Boolean) {
        val settings = _state.value.settings
        // The selection is read from the current state at call time. It is routed through update,
        // so it is saved locally and remotely like any other edit.
        update(
            settings.copy(
                selectedTeamSlugs = if (selected) settings.selectedTeamSlugs + slug else settings.selectedTeamSlugs - slug,
            ),
        )
    }

    fun registerCurrentDevice() {
        viewModelScope.launch {
            // The error colour is dropped while a registration is in progress.
            _state.value = _state.value.copy(deviceRegistrationMessage = null, deviceRegistrationError = false, deviceRegistrationInProgress = true)
            pushTokenRepository.registerCurrentDevice()
                .onSuccess {
                    // deviceRegistrationError stays false from the reset above, marking this
                    // message as a success.
                    _state.value = _state.value.copy(
                        deviceRegistrationInProgress = false,
                        deviceRegistrationMessage = "Dieses Android-Gerät wurde beim Server registriert.",
                    )
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        deviceRegistrationInProgress = false,
                        deviceRegistrationMessage = error.message ?: "Android-Gerät konnte nicht registriert werden.",
                        deviceRegistrationError = true,
                    )
                }
        }
    }

    /**
     * Fetches the teams for settings.selectedTeamSeason, stores the settings and replaces the
     * whole state. Example: with fetched teams a and b and selected slugs a and c, the stored
     * selection becomes just a.
     */
    private suspend fun loadTeams(
        settings: NotificationPreferences,
        seasons: List<String>,
        currentUserName: String,
        syncRemote: Boolean = false,
    ) {
        mannschaftenRepository.fetchMannschaften(settings.selectedTeamSeason)
            .onSuccess { teams ->
                val validSlugs = teams.map { it.slug }.toSet()
                // Slugs of teams not in the fetched season are dropped before saving.
                val selected = settings.copy(selectedTeamSlugs = settings.selectedTeamSlugs.intersect(validSlugs))
                preferencesRepository.saveLocal(selected)
                // Only the failure message is kept. A failure whose message is null leaves
                // saveError null.
                val remoteSaveError = if (syncRemote) {
                    preferencesRepository.saveRemote(selected).exceptionOrNull()?.message
                } else {
                    null
                }
                // The state is rebuilt rather than copied, so any fields not passed here, such as
                // a device-registration message or error flag, go back to their defaults.
                _state.value = NotificationSettingsUiState(
                    loading = false,
                    settings = selected,
                    teams = teams,
                    ownTeams = ownTeamsForUser(currentUserName, teams),
                    currentUserName = currentUserName,
                    seasons = seasons,
                    saveError = remoteSaveError,
                )
            }
            .onFailure { error ->
                preferencesRepository.saveLocal(settings)
                // Without a team list the slugs cannot be checked, so the settings are saved and
                // synced unchanged.
                val remoteSaveError = if (syncRemote) {
                    preferencesRepository.saveRemote(settings).exceptionOrNull()?.message
                } else {
                    null
                }
                // teams and ownTeams are left at the UiState defaults rather than kept from the
                // previous state.
                _state.value = NotificationSettingsUiState(
                    loading = false,
                    settings = settings,
                    currentUserName = currentUserName,
                    seasons = seasons,
                    error = error.message ?: "Mannschaften konnten nicht geladen werden.",
                    saveError = remoteSaveError,
                )
            }
    }
}
