/*
 * Talks to plex.tv for sign-in and server discovery: createPin starts a PIN sign-in, pinToken
 * reads the account token back once the PIN is entered, and servers turns that token into one
 * PlexSession per server. Every request goes through call, which runs the blocking OkHttp call on
 * the IO dispatcher with this instance's client identifier and parses the answer as JSON.
 */
package com.melderia.media.plex

import com.melderia.media.SharedHttp
import com.melderia.media.MediaSourceException
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** A Plex sign-in waiting for the user to enter [code] at plex.tv/link. */
data class PlexPin(val id: Long, val code: String)

/**
 * plex.tv as the program uses it: the PIN sign-in and the account's servers. [plexTv] is its base
 * address, from the `melderia.plexTv` setting (runs and tests point it at this machine).
 */
class PlexClient(
    val plexTv: String = System.getProperty("melderia.plexTv") ?: "https://plex.tv",
    private val clientId: String = UUID.randomUUID().toString(),
    private val http: OkHttpClient = SharedHttp.base.newBuilder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build(),
) {
    suspend fun createPin(): PlexPin {
        val o = call("POST", "/api/v2/pins?strong=false", null).jsonObject
        // Fails when the answer has no numeric id; a missing code becomes an empty string.
        return PlexPin(o.num("id") ?: throw MediaSourceException("plex.tv sent no PIN"), o.str("code").orEmpty())
    }

    /** The account's token once [pin] has been entered, else null. */
    suspend fun pinToken(pin: PlexPin): String? = call("GET", "/api/v2/pins/${pin.id}", null).jsonObject.str("authToken")

    /** One session per Plex Media Server the account may use. */
    suspend fun servers(accountToken: String): List<PlexSession> {
        // The user name is fetched once and put into every session.
        val user = call("GET", "/api/v2/user", accountToken).jsonObject.str("username").orEmpty()
        // An answer that is not an array means no servers.
        val all = call("GET", "/api/v2/resources?includeHttps=1", accountToken) as? JsonArray ?: return emptyList()
        // Keeps resources whose provides text contains server. Only the first connection's uri is
        // used, and a resource without one is skipped.
        return all.map { it.jsonObject }.filter { "server" in it.str("provides").orEmpty() }.mapNotNull { r ->
            val uri = (r["connections"] as? JsonArray)?.firstOrNull()?.jsonObject?.str("uri") ?: return@mapNotNull null
            // A server's own access token is used when given, else the account token, which is
            // kept as well.
            PlexSession(uri, r.str("name").orEmpty(), r.str("clientIdentifier").orEmpty(), user, r.str("accessToken") ?: accountToken, accountToken)
        }
    }

    private suspend fun call(method: String, path: String, token: String?): JsonElement = withContext(Dispatchers.IO) {
        // GET sends no body and other methods send an empty one, since OkHttp needs a body for
        // POST; the token header is added only when a token is given.
        val request = Request.Builder().url(plexTv.trimEnd('/') + path)
            .header("Accept", "application/json")
            .header("X-Plex-Product", "MeldeRia")
            .header("X-Plex-Client-Identifier", clientId)
            .apply { if (token != null) header("X-Plex-Token", token) }
            .method(method, if (method == "GET") null else ByteArray(0).toRequestBody())
            .build()
        val response = try { http.newCall(request).execute() } catch (e: IOException) {
            // Network failures carry no HTTP code.
            throw MediaSourceException("Couldn't reach plex.tv: ${e.message}", null, e)
        }
        response.use {
            // A refused call throws with its status code before the body is parsed.
            if (!it.isSuccessful) throw MediaSourceException("plex.tv answered HTTP ${it.code}", it.code)
            Json.parseToJsonElement(it.body.string())
        }
    }

    private companion object {
        /**
         * Missing or non-primitive values read as null.
         */
        fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
        fun JsonObject.num(key: String) = (this[key] as? JsonPrimitive)?.longOrNull
    }
}
