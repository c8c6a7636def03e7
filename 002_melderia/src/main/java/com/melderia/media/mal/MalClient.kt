package com.melderia.media.mal

import com.melderia.media.MediaSourceException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * MyAnimeList v2 REST client. Signed-out public reads send only the X-MAL-CLIENT-ID header;
 * signed-in and list calls send a Bearer token, which is refreshed shortly before it expires
 * and once more on a 401.
 *
 * Sign-in is a browser OAuth login redirected back to a loopback callback.
 */
class MalClient(
    private val clientId: String,
    http: OkHttpClient? = null,
    private val authUrl: String = "https://myanimelist.net",
    private val apiUrl: String = "https://api.myanimelist.net/v2",
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val http: OkHttpClient = http ?: OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // With coerceInputValues, a null or unknown value for a non-nullable field that has a default
    // falls back to that default.
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }
    private val refreshLock = Mutex()

    /** The signed-in user's tokens, or null when signed out. [onTokens] fires when a fresh set
     * is kept or the session is dropped. */
    @Volatile
    var tokens: MalTokens? = null

    @Volatile
    var onTokens: (MalTokens?) -> Unit = {}

    val configured: Boolean get() = clientId.isNotBlank()

    // --- Auth -------------------------------------------------------------------------------

    /** The browser URL for the login — state and PKCE verifier are the caller's. */
    fun authorizeUrl(state: String, verifier: String, redirectUri: String = REDIRECT_URI): String =
        "$authUrl/v1/oauth2/authorize".toHttpUrl().newBuilder()
            .addQueryParameter("response_type", "code")
            .addQueryParameter("client_id", clientId)
            .addQueryParameter("state", state)
            .addQueryParameter("redirect_uri", redirectUri)
            .addQueryParameter("code_challenge", verifier)
            .addQueryParameter("code_challenge_method", "plain")
            .build().toString()

    /** Exchanges the code the browser finished with for tokens, and keeps them. */
    suspend fun exchange(code: String, verifier: String, redirectUri: String = REDIRECT_URI): MalTokens =
        token(
            "grant_type" to "authorization_code",
            "code" to code,
            "code_verifier" to verifier,
            "redirect_uri" to redirectUri,
        ).also(::keep)

    /** Refresh under the stored refresh token. Only a 400 or 401 from the token endpoint signs out.
     * Other failures leave the session alone so the next call can retry. */
    private suspend fun refresh(): MalTokens {
        val current = tokens ?: throw signedOut()
        return try {
            token("grant_type" to "refresh_token", "refresh_token" to current.refreshToken).also(::keep)
        } catch (e: MediaSourceException) {
            // Other HTTP errors and network failures keep the stored tokens, so a later call can
            // try the refresh again.
            if (e.httpCode != 400 && e.httpCode != 401) throw e
            tokens = null
            onTokens(null)
            throw signedOut()
        }
    }

    private fun keep(t: MalTokens) {
        tokens = t
        onTokens(t)
    }

    private suspend fun token(vararg fields: Pair<String, String>): MalTokens {
        // client_id goes in every token request body, ahead of the grant fields.
        val body = FormBody.Builder().add("client_id", clientId).apply { fields.forEach { add(it.first, it.second) } }.build()
        val text = execute(Request.Builder().url("$authUrl/v1/oauth2/token").post(body))
        val r = json.decodeFromString<TokenResponse>(text)
        // expires_in is in seconds. A value of 3600 gives an expiry of now() + 3,600,000 ms.
        return MalTokens(r.accessToken, r.refreshToken, now() + r.expiresIn * 1000)
    }

    // --- User -------------------------------------------------------------------------------

    suspend fun me(): MalUser {
        val text = call { api("users/@me") { addQueryParameter("fields", "picture") } }
        return json.decodeFromString(text)
    }

    // --- Anime ------------------------------------------------------------------------------

    /** Title search. With [withListStatus] and a signed-in user, results also carry the user's
     * list status. */
    suspend fun search(query: String, limit: Int = 10, withListStatus: Boolean = false): List<MalAnime> {
        // Queries shorter than three characters are not sent.
        val q = searchQuery(query)
        // The length check comes after normalization, so padding or repeated spaces do not count
        // toward the minimum of three characters.
        if (q.length < 3) return emptyList()
        val text = publicCall {
            api("anime") {
                addQueryParameter("q", q)
                // Out-of-range limits are clamped rather than rejected. For example, 0 becomes 1
                // and 500 becomes 100.
                addQueryParameter("limit", limit.coerceIn(1, 100).toString())
                addQueryParameter(
                    "fields",
                    if (withListStatus && tokens != null) "$LIST_FIELDS,my_list_status" else LIST_FIELDS,
                )
            }
        }
        // Results are wrapped as data[].node, and the wrapper is dropped here.
        return json.decodeFromString<MalPage>(text).data.map { it.node }
    }

    suspend fun anime(id: Int): MalAnime {
        val text = publicCall { api("anime/$id") { addQueryParameter("fields", DETAIL_FIELDS) } }
        return json.decodeFromString(text)
    }

    suspend fun updateStatus(id: Int, update: MalListUpdate): MalListStatus {
        val form = FormBody.Builder().apply { update.formFields().forEach { add(it.first, it.second) } }.build()
        val text = call(Request.Builder().url(api("anime/$id/my_list_status")).patch(form))
        return json.decodeFromString(text)
    }

    suspend fun deleteStatus(id: Int) {
        call(Request.Builder().url(api("anime/$id/my_list_status")).delete())
    }

    /** Entries under one list status, most recently updated first, up to 1000. */
    suspend fun myList(status: MalStatus, limit: Int = 100): List<Pair<MalAnime, MalListStatus>> {
        val text = call {
            api("users/@me/animelist") {
                addQueryParameter("status", status.api)
                addQueryParameter("sort", "list_updated_at")
                // This endpoint is clamped at 1000.
                addQueryParameter("limit", limit.coerceIn(1, 1000).toString())
                addQueryParameter("fields", "list_status,$LIST_FIELDS")
            }
        }
        // Entries that come back without list_status get a default MalListStatus instead of being
        // dropped.
        return json.decodeFromString<MalPage>(text).data.map { it.node to (it.listStatus ?: MalListStatus()) }
    }

    // --- Transport --------------------------------------------------------------------------

    private fun api(path: String, query: HttpUrl.Builder.() -> Unit = {}): HttpUrl =
        "$apiUrl/$path".toHttpUrl().newBuilder().apply(query).build()

    private suspend fun call(url: () -> HttpUrl): String =
        call(Request.Builder().url(url()))

    private suspend fun publicCall(url: () -> HttpUrl): String {
        // Signed-in users go through the Bearer path, which is also what makes my_list_status come
        // back.
        if (tokens != null) return call { url() }
        // Without a client id, an anonymous request cannot be sent, so it fails like a signed-out
        // call.
        if (!configured) throw signedOut()
        return execute(Request.Builder().url(url()).header("X-MAL-CLIENT-ID", clientId))
    }

    /**
     * Executes [request] under a valid token. A token inside the expiry margin refreshes first.
     * The lock plus re-check keep concurrent calls from refreshing more than once. A 401 triggers
     * one refresh and retry; a second 401 surfaces to the caller.
     */
    private suspend fun call(request: Request.Builder): String {
        var t = tokens ?: throw signedOut()
        // Refreshes when fewer than 60 seconds remain. For example, a token expiring 59,000 ms
        // from now is refreshed before use.
        if (t.expiresAtMillis - now() < 60_000L) {
            // Another caller may have refreshed while this one waited for the lock, so the stored
            // token is checked again. It is refreshed only if it is still inside the 60-second
            // margin.
            refreshLock.withLock { t = tokens?.takeIf { it.expiresAtMillis - now() >= 60_000L } ?: refresh() }
        }
        return try {
            execute(request.header("Authorization", "Bearer ${t.accessToken}"))
        } catch (e: MediaSourceException) {
            if (e.httpCode != 401) throw e
            // If the stored access token differs from the one that got the 401, another call has
            // already refreshed it, and that token is reused. A 401 from the retry is not caught,
            // so it reaches the caller.
            val fresh = refreshLock.withLock { tokens?.takeIf { it.accessToken != t.accessToken } ?: refresh() }
            // header() replaces the earlier Authorization value on the same builder, so the retry
            // carries only the fresh token.
            execute(request.header("Authorization", "Bearer ${fresh.accessToken}"))
        }
    }

    private suspend fun execute(builder: Request.Builder): String =
        withContext(Dispatchers.IO) { http.performRequest(builder, "MyAnimeList") }

    // Uses code 401 so callers can treat a missing session the same as a rejected token.
    private fun signedOut() = MediaSourceException("Not signed in to MyAnimeList", 401)

    companion object {
        /** Loopback port of the OAuth redirect. */
        const val CALLBACK_PORT = 47821
        const val REDIRECT_URI = "http://localhost:$CALLBACK_PORT/mal-callback"

        private const val LIST_FIELDS =
            "id,title,alternative_titles,main_picture,start_date,media_type,num_episodes,status"
        private const val DETAIL_FIELDS =
            "$LIST_FIELDS,mean,related_anime,my_list_status"

        /** Longest search query sent. */
        private const val MAX_QUERY = 64

        /**
         * Trims the query and collapses whitespace. Longer queries are cut to [MAX_QUERY]
         * characters, at the last space when that falls at index 3 or later, and trailing commas,
         * colons, hyphens and spaces are then dropped.
         */
        fun searchQuery(query: String): String {
            val q = query.trim().replace(Regex("\\s+"), " ")
            if (q.length <= MAX_QUERY) return q
            // Taking one character more than the limit counts a space sitting exactly at index 64
            // as a word boundary. For a 70-character query with a space at index 60, the cut falls
            // at 60.
            val nearCut = q.take(MAX_QUERY + 1).lastIndexOf(' ')
            // A space before index 3 is ignored, so the cut keeps at least three characters before
            // the trailing punctuation is trimmed.
            val cut = if (nearCut >= 3) nearCut else MAX_QUERY
            return q.take(cut).trim().trimEnd(',', ':', '-', ' ')
        }

        /** Characters for OAuth code verifiers; the first 62 are letters and digits. */
        private const val VERIFIER_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"

        /** A 64-character code verifier drawn from [VERIFIER_CHARS]. */
        fun newVerifier(random: SecureRandom = SecureRandom()): String =
            buildString { repeat(64) { append(VERIFIER_CHARS[random.nextInt(VERIFIER_CHARS.length)]) } }

        /** Anti-forgery state of 24 letters and digits. */
        fun newState(random: SecureRandom = SecureRandom()): String =
            buildString { repeat(24) { append(VERIFIER_CHARS[random.nextInt(62)]) } }
    }
}
