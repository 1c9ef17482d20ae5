/*
 * Keeps the account's access and refresh tokens in the private "auth" SharedPreferences.
 * NetworkModule reads the access token for every request and calls refreshTokens on a 401.
 * refreshTokens is synchronized, so 401s that arrive together queue up. Only the first trades the
 * refresh token; the later ones find the new stored token and reuse it.
 */
package de.valvitor.repositories

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** The tokens of the signed-in account, as the sign-in stored them in the app's SharedPreferences. */
@Singleton
class AuthRepository @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    /**
     * A token to use in place of [failedToken]: the one that another call stored meanwhile, else one
     * traded for the stored refresh token (both new tokens are stored); null when neither is had.
     */
    @Synchronized
    fun refreshTokens(client: OkHttpClient, failedToken: String?): String? {
        // A stored token that differs from the failed one means another call has already
        // refreshed. For example, calls A and B both fail with token x, A stores y, and B then
        // returns y without a second refresh.
        getToken()?.takeIf { it.isNotBlank() && it != failedToken }?.let { return it }
        val refreshToken = getRefreshToken()?.takeIf(String::isNotBlank) ?: return null
        val request = Request.Builder()
            .url(apiUrl("api/auth/refresh"))
            .post(JSONObject().put("refreshToken", refreshToken).toRequestBody())
            .build()
        return runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                // Network and JSON errors in this block also end as null through runCatching.
                val json = JSONObject(response.body?.string().orEmpty())
                prefs.edit()
                    .putString(KEY_TOKEN, json.getString("token"))
                    .putString(KEY_REFRESH_TOKEN, json.optString("refreshToken", refreshToken))
                    .apply()
                json.getString("token")
            }
        }.getOrNull()
    }

    companion object {
        const val PREFS = "auth"
        const val KEY_TOKEN = "token"
        const val KEY_REFRESH_TOKEN = "refreshToken"
    }
}
