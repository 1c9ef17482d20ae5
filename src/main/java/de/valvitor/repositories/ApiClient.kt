/*
 * Runs every JSON call of the app: the URL comes from apiUrl, the request goes through the
 * injected client on the IO dispatcher, and the answer becomes a Result holding the body text.
 * Repositories turn that text into their types with mapCatching, so a parse error also ends as a
 * failure.
 */
package de.valvitor.repositories

import de.valvitor.BuildConfig
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** The club API's address; the JVM system property valvitor.apiBaseUrl points it at another server. */
fun apiUrl(path: String): String = (System.getProperty("valvitor.apiBaseUrl") ?: BuildConfig.API_BASE_URL) + path

fun JSONObject.toRequestBody(): RequestBody = toString().toRequestBody("application/json".toMediaType())

/**
 * Accepts null, so callers can pass optJSONArray straight in; a missing array gives an empty list.
 */
internal fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else List(length()) { getString(it) }

/**
 * Sends the app's JSON calls through the shared OkHttpClient, which signs them in. A failed call comes
 * back as a failure whose message is the server's "message", or the exception's.
 */
@Singleton
class ApiClient @Inject constructor(private val client: OkHttpClient) {
    suspend fun call(method: String, path: String, body: JSONObject? = null): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                // A null body fits GET; OkHttp's method() throws for a POST or PUT without a body,
                // and runCatching turns that into a failure.
                val request = Request.Builder().url(apiUrl(path)).method(method, body?.toRequestBody()).build()
                // use closes the response even when the status check below throws.
                client.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        // A non-JSON error body, or one without a message, falls back to the
                        // status code: an HTML page with status 500 gives the message "HTTP 500".
                        val message = runCatching { JSONObject(text).optString("message") }.getOrNull()
                        throw IOException(message?.takeIf(String::isNotBlank) ?: "HTTP ${response.code}")
                    }
                    text
                }
            }
        }
}
