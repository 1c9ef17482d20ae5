/*
 * Loads the seasons for which teams are listed, and the teams of one season. Each result is a
 * Result parsed from the server's JSON through ApiClient.
 */
package de.valvitor.repositories

import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

/** A team of the club: `mannschaft` is its display name, `spieler` its players' names. */
data class Mannschaft(val slug: String, val mannschaft: String, val spieler: List<String>)

/**
 * defaultSeason is null when the server sends it as null or leaves it out, because isNull is true
 * for both.
 */
data class MannschaftSeasons(val seasons: List<String>, val defaultSeason: String?)

@Singleton
class MannschaftenRepository @Inject constructor(private val api: ApiClient) {
    suspend fun fetchSeasons(): Result<MannschaftSeasons> = api.call("GET", "api/mannschaften/seasons").mapCatching { text ->
        val json = JSONObject(text)
        MannschaftSeasons(
            seasons = json.optJSONArray("seasons").strings(),
            defaultSeason = if (json.isNull("defaultSeason")) null else json.getString("defaultSeason"),
        )
    }

    suspend fun fetchMannschaften(season: String?): Result<List<Mannschaft>> {
        // The season is URL-encoded, so "2025/26" goes out as ?season=2025%2F26; a null season
        // sends no query at all.
        val query = season?.let { "?season=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        return api.call("GET", "api/mannschaften$query").mapCatching { text ->
            val teams = JSONArray(text)
            List(teams.length()) { index ->
                val team = teams.getJSONObject(index)
                // slug and mannschaft are required, so one team lacking either fails the whole
                // list; a missing spieler array gives no players.
                Mannschaft(team.getString("slug"), team.getString("mannschaft"), team.optJSONArray("spieler").strings())
            }
        }
    }
}
