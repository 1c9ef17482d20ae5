/*
 * Stand-in for the club's API server, which can't be had here. It listens on 127.0.0.1 and answers the
 * calls the app makes: sign-in status, token refresh, notification preferences, seasons and teams, and
 * push-token registration. Users, refresh tokens, seasons and teams come from club-data.json; each
 * user's preferences and push tokens are kept in memory. Every request is logged with the user served.
 */
package clubapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONObject

class ClubApiStub(private val data: JSONObject = JSONObject(ClubApiStub::class.java.getResource("/club-data.json")!!.readText())) {
    private val usersByToken = mutableMapOf<String, JSONObject>()
    private val usersByRefreshToken = mutableMapOf<String, JSONObject>()
    private val preferences = mutableMapOf<String, JSONObject>()
    private val pushTokens = mutableMapOf<String, MutableSet<String>>()
    val log = mutableListOf<String>()
    private lateinit var server: HttpServer

    init {
        val users = data.getJSONArray("users")
        for (index in 0 until users.length()) {
            val user = users.getJSONObject(index)
            usersByToken[user.getString("token")] = user
            usersByRefreshToken[user.getString("refreshToken")] = user
        }
    }

    /** Starts listening (port 0 takes a free one) and answers the base URL for the app. */
    fun start(port: Int = 0): String {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return "http://127.0.0.1:${server.address.port}/"
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun preferencesOf(name: String): JSONObject? = preferences[name]

    @Synchronized
    fun pushTokensOf(name: String): Set<String> = pushTokens[name].orEmpty()

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val body = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { usersByToken[it] }
        val (status, answer) = when {
            route == "POST /api/auth/refresh" -> refresh(JSONObject(body).optString("refreshToken"))
            user == null -> 401 to JSONObject().put("message", "Nicht angemeldet.")
            else -> answer(route, exchange.requestURI.query, body, user)
        }
        val line = "$route ${exchange.requestURI.query.orEmpty()} -> $status (${user?.getString("name") ?: "-"})"
        log += line
        println("club-api: $line")
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** A refresh token is good for one refresh: it is traded for a new pair of tokens. */
    private fun refresh(refreshToken: String): Pair<Int, Any> {
        val user = usersByRefreshToken.remove(refreshToken)
            ?: return 401 to JSONObject().put("message", "Anmeldung abgelaufen.")
        val tokens = JSONObject().put("token", "token-" + UUID.randomUUID()).put("refreshToken", "refresh-" + UUID.randomUUID())
        usersByToken[tokens.getString("token")] = user
        usersByRefreshToken[tokens.getString("refreshToken")] = user
        return 200 to tokens
    }

    private fun answer(route: String, query: String?, body: String, user: JSONObject): Pair<Int, Any> {
        val name = user.getString("name")
        return when (route) {
            "GET /api/auth/status" -> 200 to JSONObject().put(
                "user", JSONObject().put("name", name).put("roles", user.getJSONArray("roles")),
            )
            "GET /api/notifications/preferences" -> 200 to (preferences[name] ?: data.getJSONObject("defaultPreferences"))
            "PUT /api/notifications/preferences" -> 200 to JSONObject(body).also { preferences[name] = it }
            "GET /api/mannschaften/seasons" -> 200 to JSONObject()
                .put("seasons", data.getJSONArray("seasons"))
                .put("defaultSeason", data.getString("defaultSeason"))
            "GET /api/mannschaften" -> {
                val season = query?.split("&")?.find { it.startsWith("season=") }?.substringAfter("=")
                    ?: data.getString("defaultSeason")
                data.getJSONObject("mannschaften").optJSONArray(season)?.let { 200 to it }
                    ?: (404 to JSONObject().put("message", "Unbekannte Saison $season."))
            }
            "POST /api/push-tokens" -> {
                val token = JSONObject(body).optString("token")
                if (token.isBlank()) return 400 to JSONObject().put("message", "Kein Push-Token.")
                pushTokens.getOrPut(name) { mutableSetOf() } += token
                201 to JSONObject().put("token", token).put("platform", JSONObject(body).optString("platform"))
            }
            else -> 404 to JSONObject().put("message", "Nicht gefunden: $route")
        }
    }
}

/** Runs the stand-in on its own: the port is the first argument (8080 without one). */
fun main(args: Array<String>) {
    println("club-api: listening at " + ClubApiStub().start(args.firstOrNull()?.toInt() ?: 8080))
}
