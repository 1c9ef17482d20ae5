/*
 * Immutable snapshot of the notification settings screen, replaced as a whole rather than mutated.
 * The defaults describe the state before any data arrives: loading is true and all lists are
 * empty.
 */
package de.valvitor.ui.screens.notifications

import de.valvitor.repositories.Mannschaft
import de.valvitor.repositories.NotificationPreferences

/**
 * The nullable message fields default to null, and both device registration flags default to
 * false.
 */
data class NotificationSettingsUiState(
    val loading: Boolean = true,
    val settings: NotificationPreferences = NotificationPreferences(),
    val teams: List<Mannschaft> = emptyList(),
    val ownTeams: List<Mannschaft> = emptyList(),
    val currentUserName: String = "",
    val seasons: List<String> = emptyList(),
    val error: String? = null,
    val saveError: String? = null,
    val deviceRegistrationMessage: String? = null,
    val deviceRegistrationError: Boolean = false,
    val deviceRegistrationInProgress: Boolean = false
)
