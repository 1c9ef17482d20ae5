/*
 * Moves NotificationPreferences between the server (loadRemote, saveRemote) and a local JSON copy
 * (loadLocal, saveLocal). Every direction goes through toJson and notificationPreferencesOf, so
 * both places hold the same format.
 */
package de.valvitor.repositories

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/** The preferences on the server, and a local copy of them as JSON in SharedPreferences. */
@Singleton
class NotificationPreferencesRepository @Inject constructor(
    @ApplicationContext context: Context,
    private val api: ApiClient,
) {
    private val prefs = context.getSharedPreferences("notification_preferences", Context.MODE_PRIVATE)

    suspend fun loadRemote(): Result<NotificationPreferences> =
        api.call("GET", PATH).mapCatching { notificationPreferencesOf(JSONObject(it)) }

    /**
     * With no stored copy, the defaults are returned; a stored string that is not valid JSON
     * throws a JSONException here.
     */
    fun loadLocal(): NotificationPreferences =
        prefs.getString(KEY, null)?.let { notificationPreferencesOf(JSONObject(it)) } ?: NotificationPreferences()

    fun saveLocal(preferences: NotificationPreferences) {
        // apply makes the new copy visible to loadLocal at once and writes it to disk in the
        // background.
        prefs.edit().putString(KEY, preferences.toJson().toString()).apply()
    }

    /** Answers the copy that the server stored. */
    suspend fun saveRemote(preferences: NotificationPreferences): Result<NotificationPreferences> =
        api.call("PUT", PATH, preferences.toJson()).mapCatching { notificationPreferencesOf(JSONObject(it)) }

    private companion object {
        const val PATH = "api/notifications/preferences"
        const val KEY = "preferences"
    }
}
