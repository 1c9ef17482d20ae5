/*
 * Builds the notification settings screen, where a user grants the Android notification
 * permission, registers the device for push and switches notification categories on or off. Screen
 * data comes from NotificationSettingsViewModel as a collected state. Each settings control writes
 * back by handing viewModel.update a copy of the current settings with one field changed.
 * Registration, season choice, team toggles and retry go through handlers built from the view
 * model. The permission flag is kept locally in the composable, not in the view model. The private
 * helper composables hold no state: they draw the values they are given and report changes through
 * callbacks.
 */
package de.valvitor.ui.screens.notifications

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import de.valvitor.notifications.HarheimerNotifications
import de.valvitor.repositories.Mannschaft
import de.valvitor.repositories.NotificationPreferences
import de.valvitor.ui.navigation.NavigationUiState
import de.valvitor.ui.theme.accent500
import de.valvitor.ui.theme.accent700
import de.valvitor.ui.theme.accent900
import de.valvitor.ui.theme.primary100

@Composable
fun NotificationSettingsScreen(
    navController: NavController,
    showBackButton: Boolean,
    navigationState: NavigationUiState,
    viewModel: NotificationSettingsViewModel = hiltViewModel(),
) {
    // Collecting the view model's state here recomposes the whole list whenever any field changes,
    // so every card always reads the latest settings.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // The permission flag is checked once when first composed and remembered; after that it only
    // changes through the launcher callback below. A permission granted in system settings while
    // the screen stays open is not picked up until the composable is recreated.
    var notificationPermissionGranted by remember {
        mutableStateOf(HarheimerNotifications.hasNotificationPermission(context))
    }
    // The callback ORs the dialog result with a fresh permission check, so the flag becomes true
    // if either says the permission is granted.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        notificationPermissionGranted = granted || HarheimerNotifications.hasNotificationPermission(context)
    }
    // Board-only notification options are shown to members with the "vorstand" role.
    val isBoardMember = navigationState.roles.contains("vorstand")
    // Each card is its own lazy item, so cards below the fold are composed only when scrolled into
    // view.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFFFAFAFA)),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            // The back button is optional and simply pops the navigation back stack.
            if (showBackButton) {
                TextButton(onClick = { navController.popBackStack() }) { Text("Zurück") }
            }
            Text(
                text = "Benachrichtigungen",
                color = accent900,
                style = MaterialTheme.typography.displayLarge,
            )
            Text("Persönliche Android-Benachrichtigungen verwalten.", modifier = Modifier.padding(top = 8.dp), color = accent500)
        }

        item {
            NotificationCard(title = "Android-Berechtigung") {
                Text(
                    text = if (notificationPermissionGranted) {
                        "Benachrichtigungen sind im Android-System erlaubt."
                    } else {
                        "Benachrichtigungen sind im Android-System noch nicht erlaubt."
                    },
                    color = if (notificationPermissionGranted) Color(0xFF166534) else accent700,
                )
                // The runtime request only exists from API 33 (TIRAMISU) on. Below that the button
                // is hidden and only the status text is shown.
                if (!notificationPermissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Button(
                        onClick = { permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Benachrichtigungen erlauben")
                    }
                }
            }
        }

        item {
            NotificationCard(title = "Geräte-Registrierung") {
                Text(
                    text = "Der Push-Token wird dem aktuell angemeldeten Konto auf diesem Server zugeordnet:",
                    color = accent700,
                )
                Text("https://club.example/", color = accent900, style = MaterialTheme.typography.bodySmall)
                // While registration is in progress the button is disabled and its label changes,
                // which blocks repeated taps from starting a second registration.
                Button(
                    onClick = RegisterCurrentDevice(viewModel),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.deviceRegistrationInProgress,
                ) {
                    Text(
                        if (state.deviceRegistrationInProgress) {
                            "Gerät wird registriert..."
                        } else {
                            "Android-Gerät jetzt registrieren"
                        },
                    )
                }
                // A result message appears only once the view model has set one;
                // deviceRegistrationError chooses between the error colour and green.
                state.deviceRegistrationMessage?.let { message ->
                    Text(
                        text = message,
                        color = if (state.deviceRegistrationError) {
                            MaterialTheme.colorScheme.error
                        } else {
                            Color(0xFF166534)
                        },
                    )
                }
            }
        }

        // During loading a single placeholder item replaces all settings cards, so no toggle can
        // send an update built from settings that have not loaded yet.
        if (state.loading) {
            item(content = ComposableSingletonsNotificationSettingsScreen.loadingItem)
        } else {
            item {
                NotificationCard(title = "Benachrichtigungszeit") {
                    Text("Automatische Benachrichtigungen werden zu dieser Uhrzeit ausgelöst.", color = accent700)
                    // Picking a time sends the full settings object with only notificationTime
                    // replaced. The other toggles below follow the same copy-and-update pattern.
                    TimeSelection(state.settings.notificationTime) { value ->
                        viewModel.update(state.settings.copy(notificationTime = value))
                    }
                }
            }
            item {
                NotificationCard(title = "News") {
                    ToggleRow("Neue News", state.settings.newNews) {
                        viewModel.update(state.settings.copy(newNews = it))
                    }
                }
            }
            item {
                NotificationCard(title = "Termine") {
                    ToggleRow("Neue Termine", state.settings.newEvents) { viewModel.update(state.settings.copy(newEvents = it)) }
                    ToggleRow("Termine von heute", state.settings.eventsToday) { viewModel.update(state.settings.copy(eventsToday = it)) }
                    ToggleRow("Termine von morgen", state.settings.eventsTomorrow) { viewModel.update(state.settings.copy(eventsTomorrow = it)) }
                }
            }
            item {
                NotificationCard(title = "Punktspiele") {
                    ToggleRow("Punktspiele der eigenen Mannschaft", state.settings.ownTeamMatches) {
                        viewModel.update(state.settings.copy(ownTeamMatches = it))
                    }
                    // Placed between the two match switches, this line tells the user which team
                    // the own-team switch refers to.
                    OwnTeamInfo(state.ownTeams, state.currentUserName)
                    ToggleRow("Punktspiele aller Mannschaften", state.settings.allTeamMatches) {
                        viewModel.update(state.settings.copy(allTeamMatches = it))
                    }
                    // Team subscriptions sit alongside the all-teams switch and stay enabled when
                    // that switch is on.
                    TeamSelection(
                        teams = state.teams,
                        seasons = state.seasons,
                        selectedSeason = state.settings.selectedTeamSeason,
                        preferences = state.settings,
                        onSeasonSelect = SelectSeason(viewModel),
                        onTeamToggle = ToggleTeam(viewModel),
                    )
                }
            }
            item {
                NotificationCard(title = "Mitglieder") {
                    ToggleRow("Geburtstage", state.settings.birthdays) { viewModel.update(state.settings.copy(birthdays = it)) }
                    ToggleRow("Änderung meines TTR-Werts", state.settings.ownTtrChanges) {
                        viewModel.update(state.settings.copy(ownTtrChanges = it))
                    }
                }
            }
            // The board card is added only when not loading and only for the role checked above.
            if (isBoardMember) {
                item {
                    NotificationCard(title = "Vorstand") {
                        ToggleRow("Neue Kontaktanfrage", state.settings.newContactRequest) {
                            viewModel.update(state.settings.copy(newContactRequest = it))
                        }
                        ToggleRow("Neue Benutzerregistrierung", state.settings.newUserRegistration) {
                            viewModel.update(state.settings.copy(newUserRegistration = it))
                        }
                    }
                }
            }
        }
        // Save and load errors sit outside the loading branch, so they show whether or not the
        // settings cards are visible.
        state.saveError?.let {
            item { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        state.error?.let {
            item {
                Text(it, color = MaterialTheme.colorScheme.error)
                // The retry button calls the load handler built from the view model again; the
                // error text stays until the state changes.
                TextButton(onClick = LoadNotificationSettings(viewModel)) { Text("Noch einmal versuchen") }
            }
        }
    }
}

@Composable
private fun NotificationCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        shadowElevation = 2.dp,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, color = accent900, style = MaterialTheme.typography.titleLarge)
            content()
        }
    }
}

@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The label gets weight 1, so it takes the remaining width and wraps, which keeps each
        // switch at the right edge.
        Text(label, modifier = Modifier.weight(1f), color = accent900)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun OwnTeamInfo(ownTeams: List<Mannschaft>, currentUserName: String) {
    // The cases are checked in order: detected teams win even if the name is blank; a blank or
    // whitespace-only name counts as a profile that has not loaded; otherwise the name is shown
    // with a not-found note.
    val text = when {
        // joinToString uses its default comma-and-space separator, so two detected teams appear as
        // one line listing both names.
        ownTeams.isNotEmpty() -> "Erkannte eigene Mannschaft: ${ownTeams.joinToString { it.mannschaft }}"
        currentUserName.isBlank() -> "Eigene Mannschaft kann erst nach geladenem Profil ermittelt werden."
        else -> "Keine eigene Mannschaft für $currentUserName erkannt."
    }
    Text(text, color = accent700)
}

@Composable
private fun TimeSelection(selected: String, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The slot list runs from 06:00 to 22:00 in 33 entries (17 hours times two, minus the
        // dropped 22:30). Only the entry equal to selected is drawn filled. A stored time outside
        // the list highlights no button, but it stays stored until another slot is tapped.
        notificationTimes.forEach { time ->
            if (time == selected) {
                Button(onClick = { onSelect(time) }) { Text(time) }
            } else {
                OutlinedButton(onClick = { onSelect(time) }) { Text(time) }
            }
        }
    }
}

@Composable
private fun TeamSelection(
    teams: List<Mannschaft>,
    seasons: List<String>,
    selectedSeason: String?,
    preferences: NotificationPreferences,
    onSeasonSelect: (String) -> Unit,
    onTeamToggle: (String, Boolean) -> Unit,
) {
    // The nested surface sets the team subscriptions apart from the toggles around them inside the
    // match card.
    Surface(shape = RoundedCornerShape(10.dp), color = primary100) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Ausgewählte Mannschaften", color = accent900, fontWeight = FontWeight.SemiBold)
            Text("Zusätzlich einzelne Mannschaften abonnieren.", color = accent700)
            // With no seasons the season row is left out entirely. A null selectedSeason leaves
            // every season button outlined.
            if (seasons.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    seasons.forEach { season ->
                        if (season == selectedSeason) {
                            Button(onClick = { onSeasonSelect(season) }) { Text(season) }
                        } else {
                            OutlinedButton(onClick = { onSeasonSelect(season) }) { Text(season) }
                        }
                    }
                }
            }
            // An empty team list shows a notice instead of checkboxes; season buttons stay usable,
            // so the user can still switch seasons.
            if (teams.isEmpty()) {
                Text("Keine Mannschaften verfügbar.", color = accent700)
            } else {
                teams.forEach { team ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Checkbox(
                            checked = team.slug in preferences.selectedTeamSlugs,
                            onCheckedChange = { onTeamToggle(team.slug, it) },
                        )
                        // Teams are listed in the order given, labelled by their mannschaft field,
                        // while the slug is the key stored in preferences.
                        Text(team.mannschaft, color = accent900)
                    }
                }
            }
        }
    }
}

// Half-hour slots from 06:00 up to and including 22:00.
private val notificationTimes = (6..22).flatMap { hour ->
    listOf("%02d:00".format(hour), "%02d:30".format(hour))
}.dropLast(1)
