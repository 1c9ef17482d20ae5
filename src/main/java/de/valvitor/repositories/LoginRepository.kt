/*
 * Reads the sign-in status from the server. An answer without a "user" object gives a LoginStatus
 * with a null user.
 */
package de.valvitor.repositories

import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

data class User(val name: String, val roles: List<String>)

data class LoginStatus(val user: User?)

@Singleton
class LoginRepository @Inject constructor(private val api: ApiClient) {
    /** The signed-in user's name and roles. */
    suspend fun status(): Result<LoginStatus> = api.call("GET", "api/auth/status").mapCatching { text ->
        val user = JSONObject(text).optJSONObject("user")
        // A user without a roles array gets an empty role list.
        LoginStatus(user?.let { User(it.getString("name"), it.optJSONArray("roles").strings()) })
    }
}
