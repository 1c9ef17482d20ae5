/*
 * Reports this device's Firebase Cloud Messaging token to the club API, tagged as android.
 */
package de.valvitor.repositories

import com.google.firebase.messaging.FirebaseMessaging
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

@Singleton
class PushTokenRepository @Inject constructor(private val api: ApiClient) {
    /** Sends this device's push token to the server, for the signed-in account. */
    suspend fun registerCurrentDevice(): Result<Unit> {
        // If the token cannot be obtained, a failure is returned early and the server is never
        // called.
        val token = runCatching { FirebaseMessaging.getInstance().token.await() }.getOrElse { return Result.failure(it) }
        return api.call("POST", "api/push-tokens", JSONObject().put("token", token).put("platform", "android")).map { }
    }
}
