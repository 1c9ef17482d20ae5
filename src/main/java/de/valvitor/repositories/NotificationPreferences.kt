/*
 * Defines the member's notification settings and converts them to and from the JSON that the
 * server exchanges and the local copy stores. toJson writes every field. notificationPreferencesOf
 * fills each missing field from the data class defaults, so partial JSON still reads.
 */
package de.valvitor.repositories

import org.json.JSONArray
import org.json.JSONObject

/** Which push notifications the signed-in member gets, and when the automatic ones are sent. */
data class NotificationPreferences(
    val notificationTime: String = "18:00",
    val newNews: Boolean = true,
    val newEvents: Boolean = true,
    val eventsToday: Boolean = false,
    val eventsTomorrow: Boolean = false,
    val ownTeamMatches: Boolean = true,
    val allTeamMatches: Boolean = false,
    val selectedTeamSeason: String? = null,
    val selectedTeamSlugs: Set<String> = emptySet(),
    val birthdays: Boolean = false,
    val ownTtrChanges: Boolean = false,
    val newContactRequest: Boolean = false,
    val newUserRegistration: Boolean = false,
)

/**
 * A null season is written as JSON null rather than left out, so every key is always present. The
 * slug set becomes an array in the set's order.
 */
internal fun NotificationPreferences.toJson(): JSONObject = JSONObject()
    .put("notificationTime", notificationTime)
    .put("newNews", newNews)
    .put("newEvents", newEvents)
    .put("eventsToday", eventsToday)
    .put("eventsTomorrow", eventsTomorrow)
    .put("ownTeamMatches", ownTeamMatches)
    .put("allTeamMatches", allTeamMatches)
    .put("selectedTeamSeason", selectedTeamSeason ?: JSONObject.NULL)
    .put("selectedTeamSlugs", JSONArray(selectedTeamSlugs.toList()))
    .put("birthdays", birthdays)
    .put("ownTtrChanges", ownTtrChanges)
    .put("newContactRequest", newContactRequest)
    .put("newUserRegistration", newUserRegistration)

/** A field that the JSON lacks keeps its default. */
internal fun notificationPreferencesOf(json: JSONObject): NotificationPreferences {
    /**
     * The defaults come from the data class, so changing a default there changes both a new object
     * and what a missing key reads as.
     */
    val defaults = NotificationPreferences()
    /**
     * selectedTeamSeason is null when the key is absent or JSON null. A missing selectedTeamSlugs
     * gives an empty set, and duplicate slugs collapse into one. For example, {"newNews":false}
     * reads as all defaults except newNews = false, with time 18:00 and ownTeamMatches true.
     */
    return NotificationPreferences(
        notificationTime = json.optString("notificationTime", defaults.notificationTime),
        newNews = json.optBoolean("newNews", defaults.newNews),
        newEvents = json.optBoolean("newEvents", defaults.newEvents),
        eventsToday = json.optBoolean("eventsToday", defaults.eventsToday),
        eventsTomorrow = json.optBoolean("eventsTomorrow", defaults.eventsTomorrow),
        ownTeamMatches = json.optBoolean("ownTeamMatches", defaults.ownTeamMatches),
        allTeamMatches = json.optBoolean("allTeamMatches", defaults.allTeamMatches),
        selectedTeamSeason = if (json.isNull("selectedTeamSeason")) null else json.getString("selectedTeamSeason"),
        selectedTeamSlugs = json.optJSONArray("selectedTeamSlugs").strings().toSet(),
        birthdays = json.optBoolean("birthdays", defaults.birthdays),
        ownTtrChanges = json.optBoolean("ownTtrChanges", defaults.ownTtrChanges),
        newContactRequest = json.optBoolean("newContactRequest", defaults.newContactRequest),
        newUserRegistration = json.optBoolean("newUserRegistration", defaults.newUserRegistration),
    )
}
