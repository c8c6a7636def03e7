package com.melderia.media.jellyfin

import com.melderia.media.SharedHttp
import com.melderia.media.MediaSourceException
import com.melderia.media.ServerMismatchException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.UUID
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/** A Jellyfin server found on the network. */
data class DiscoveredJellyfin(val address: String, val id: String, val name: String)

/** A Quick Connect request: [code] is shown to the user, who approves it in another signed-in app. */
data class QuickConnectStart(val serverUrl: String, val secret: String, val code: String)

/**
 * Jellyfin's HTTP API as the program uses it: sign-in (password or Quick Connect), the session
 * check and sign-out, LAN discovery, and [get]/[post] for [JellyfinSource].
 */
class JellyfinClient(
    private val deviceName: String = "MeldeRia",
    private val deviceId: String = UUID.randomUUID().toString(),
    val http: OkHttpClient = SharedHttp.base.newBuilder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build(),
) {
    /** The `Authorization` header Jellyfin reads; with [token] once signed in. */
    fun authorization(token: String? = null): String =
        "MediaBrowser Client=\"MeldeRia\", Device=\"$deviceName\", DeviceId=\"$deviceId\", Version=\"1\"" +
            (token?.let { ", Token=\"$it\"" } ?: "")

    /** The server's public name and id; throws when nothing answers there. */
    suspend fun publicInfo(serverUrl: String): DiscoveredJellyfin {
        val o = get(serverUrl, "/System/Info/Public", null).jsonObject
        return DiscoveredJellyfin(serverUrl.trimEnd('/'), o.str("Id").orEmpty(), o.str("ServerName").orEmpty())
    }

    /** Signs in with [user] and [password]; a refusal throws with "Wrong user name or password". */
    suspend fun signIn(serverUrl: String, user: String, password: String): JellyfinSession {
        val body = buildJsonObject { put("Username", user); put("Pw", password) }
        val answer = try {
            post(serverUrl, "/Users/AuthenticateByName", null, body)
        } catch (e: MediaSourceException) {
            if (e.httpCode == 401) throw MediaSourceException("Wrong user name or password", 401, e) else throw e
        }
        return session(serverUrl, answer.jsonObject)
    }

    /** Starts Quick Connect; throws when the server has it turned off. */
    suspend fun quickConnectStart(serverUrl: String): QuickConnectStart {
        val enabled = runCatching { (get(serverUrl, "/QuickConnect/Enabled", null) as? JsonPrimitive)?.booleanOrNull }.getOrNull()
        if (enabled != true) throw MediaSourceException("Quick Connect is off on this server")
        val o = post(serverUrl, "/QuickConnect/Initiate", null, null).jsonObject
        return QuickConnectStart(serverUrl.trimEnd('/'), o.str("Secret").orEmpty(), o.str("Code").orEmpty())
    }

    /** The session once [start] has been approved, or null while it waits. */
    suspend fun quickConnectPoll(start: QuickConnectStart): JellyfinSession? {
        val o = get(start.serverUrl, "/QuickConnect/Connect?secret=${start.secret}", null).jsonObject
        if ((o["Authenticated"] as? JsonPrimitive)?.booleanOrNull != true) return null
        val body = buildJsonObject { put("Secret", start.secret) }
        return session(start.serverUrl, post(start.serverUrl, "/Users/AuthenticateWithQuickConnect", null, body).jsonObject)
    }

    /** True while [session] is good, false once the server refuses it, null when it can't be asked. */
    suspend fun validate(session: JellyfinSession, serverUrl: String = session.serverUrl): Boolean? = try {
        val me = get(serverUrl, "/Users/Me", session.accessToken).jsonObject
        val id = me.str("ServerId")
        if (id != null && session.serverId.isNotEmpty() && id != session.serverId) {
            throw ServerMismatchException("$serverUrl is now another Jellyfin server")
        }
        true
    } catch (e: MediaSourceException) {
        if (e.cause is SSLException) throw e.cause!!
        if (e.httpCode == 401 || e.httpCode == 403) false else null
    }

    /** Ends [session] on the server. */
    suspend fun logout(session: JellyfinSession) {
        post(session.serverUrl, "/Sessions/Logout", session.accessToken, null)
    }

    /**
     * Jellyfin servers that answer the discovery message on UDP [port] at [targets] (by default the
     * broadcast address; runs and tests point it at this machine) within [timeoutMs].
     */
    suspend fun discover(targets: List<InetAddress>, port: Int = DISCOVERY_PORT, timeoutMs: Int = 1500): List<DiscoveredJellyfin> =
        withContext(Dispatchers.IO) {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                socket.soTimeout = timeoutMs
                val ask = "who is JellyfinServer?".toByteArray()
                targets.forEach { socket.send(DatagramPacket(ask, ask.size, it, port)) }
                val found = LinkedHashMap<String, DiscoveredJellyfin>()
                val buf = ByteArray(4096)
                val end = System.currentTimeMillis() + timeoutMs
                while (System.currentTimeMillis() < end) {
                    val packet = DatagramPacket(buf, buf.size)
                    try { socket.receive(packet) } catch (_: SocketTimeoutException) { break }
                    val o = runCatching { Json.parseToJsonElement(String(packet.data, 0, packet.length)).jsonObject }.getOrNull() ?: continue
                    val address = o.str("Address") ?: continue
                    found[address] = DiscoveredJellyfin(address, o.str("Id").orEmpty(), o.str("Name").orEmpty())
                }
                found.values.toList()
            }
        }

    suspend fun get(serverUrl: String, path: String, token: String?): JsonElement = call(serverUrl, path, token, null, "GET")

    suspend fun post(serverUrl: String, path: String, token: String?, body: JsonObject?): JsonElement =
        call(serverUrl, path, token, body, "POST")

    suspend fun delete(serverUrl: String, path: String, token: String?): JsonElement = call(serverUrl, path, token, null, "DELETE")

    private suspend fun call(serverUrl: String, path: String, token: String?, body: JsonObject?, method: String): JsonElement =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(serverUrl.trimEnd('/') + path)
                .header("Authorization", authorization(token))
                .method(method, if (method == "GET") null else (body?.toString() ?: "").toRequestBody(JSON))
                .build()
            val response = try { http.newCall(request).execute() } catch (e: IOException) {
                throw MediaSourceException("Couldn't reach $serverUrl: ${e.message}", null, e)
            }
            response.use {
                if (!it.isSuccessful) throw MediaSourceException("$serverUrl answered HTTP ${it.code}", it.code)
                val text = it.body.string()
                if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text)
            }
        }

    private fun session(serverUrl: String, o: JsonObject): JellyfinSession {
        val user = o["User"]?.jsonObject ?: throw MediaSourceException("The server sent no user")
        return JellyfinSession(
            serverUrl = serverUrl.trimEnd('/'),
            serverName = "",
            serverId = o.str("ServerId") ?: user.str("ServerId").orEmpty(),
            userId = user.str("Id").orEmpty(),
            userName = user.str("Name").orEmpty(),
            accessToken = o.str("AccessToken") ?: throw MediaSourceException("The server sent no token"),
        )
    }

    companion object {
        const val DISCOVERY_PORT = 7359
        private val JSON = "application/json".toMediaType()

        /** An https address that fails at TLS: the server may speak plain HTTP there. */
        fun isPlainHttpSslFailure(t: Throwable): Boolean =
            generateSequence(t) { it.cause }.any { it is SSLException }

        internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    }
}
