/*
 * Matches the user's name against each team's player list.
 */
package de.valvitor.ui.screens.notifications

import de.valvitor.repositories.Mannschaft

/** The teams that list the user among their players; none while the name is unknown. */
fun ownTeamsForUser(currentUserName: String, teams: List<Mannschaft>): List<Mannschaft> {
    val name = currentUserName.trim()
    if (name.isEmpty()) return emptyList()
    // Both sides are trimmed and case is ignored, so " anna becker " finds "Anna Becker".
    return teams.filter { team -> team.spieler.any { it.trim().equals(name, ignoreCase = true) } }
}
