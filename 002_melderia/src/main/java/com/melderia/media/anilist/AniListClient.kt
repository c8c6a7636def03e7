/*
 * Talks to AniList's GraphQL endpoint. Each public call builds its variables as a JSON object,
 * sends one of the companion's query strings through post, and decodes the part of data it needs
 * into the private serializable classes below, which Media.anime turns into AniListAnime. tokens
 * is shared state that post reads at the start of every call: signed-in calls throw without it,
 * and an expired token or a 401 answer runs onExpired before the throw. parseFragment reads tokens
 * out of the redirect of the sign-in that authorizeUrl starts.
 */
package com.melderia.media.anilist

import com.melderia.media.SharedHttp
import com.melderia.media.MediaSourceException
import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * AniList GraphQL client. Reads work signed out; the viewer, lists and edits need the token of
 * the implicit-grant sign-in, which cannot be refreshed: a 401 or an expired token calls
 * [onExpired].
 */
class AniListClient(
    private val clientId: String,
    http: OkHttpClient? = null,
    private val authUrl: String = "https://anilist.co",
    private val graphqlUrl: String = "https://graphql.anilist.co",
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // A client that is passed in is used as it is; otherwise the shared client gets its own 10 s
    // connect and 30 s read timeouts.
    private val http: OkHttpClient = http ?: SharedHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // ignoreUnknownKeys lets answers carry fields the private classes lack, and coerceInputValues
    // turns a null sent for a non-null field with a default, such as progress, into that default.
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }

    // Volatile makes a token set on another thread visible to the next post, which reads this
    // field without locking.
    @Volatile
    var tokens: AniListTokens? = null

    // Runs on the calling coroutine just before post throws, when the held token is past
    // expiresAtMillis or an answer has status 401 while a token was sent.
    @Volatile
    var onExpired: () -> Unit = {}

    val configured: Boolean get() = clientId.isNotBlank()

    /** The browser URL of the sign-in; AniList redirects to the client's registered address. */
    fun authorizeUrl(): String =
        "$authUrl/api/v2/oauth/authorize".toHttpUrl().newBuilder()
            .addQueryParameter("client_id", clientId)
            .addQueryParameter("response_type", "token")
            .build().toString()

    /**
     * Reads `#access_token=…&expires_in=…`, alone or at the end of the redirect address, or a
     * bare token, which is taken as valid for a year. Null when [input] holds no token.
     */
    fun parseFragment(input: String): AniListTokens? {
        val text = input.trim()
        // Without "access_token=", the whole trimmed input must be one run of at least 20 token
        // characters; a sentence or short text gives null.
        if (!text.contains("access_token=")) {
            return text.takeIf { BARE_TOKEN.matches(it) }?.let { AniListTokens(it, now() + YEAR_MS) }
        }
        // The text after '#', then after '?', is split into pairs:
        // "…/cb#access_token=abc&expires_in=3600" gives access_token "abc" and expires_in "3600".
        // A pair with no '=' gets an empty value, and a repeated key keeps its last value.
        val fields = text.substringAfter('#').substringAfter('?').split('&').associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        val token = fields["access_token"]?.takeIf { it.isNotBlank() } ?: return null
        val seconds = fields["expires_in"]?.toLongOrNull()
        // expires_in is in seconds, so 3600 gives now() + 3,600,000 ms; a missing or non-numeric
        // value falls back to a year.
        return AniListTokens(token, now() + (seconds?.times(1000) ?: YEAR_MS))
    }

    // A malformed escape is kept as it is.
    private fun decode(part: String) = runCatching { URLDecoder.decode(part, "UTF-8") }.getOrDefault(part)

    /** The signed-in user, with the tokens in use. */
    suspend fun viewer(): AniListAccount {
        val data = post(VIEWER, buildJsonObject {}, signedIn = true)
        val viewer = data.field<Viewer>("Viewer") ?: throw MediaSourceException("AniList sent no viewer")
        // tokens is read again after the call, so a sign-out during the call ends in the
        // signed-out error.
        val current = tokens ?: throw signedOut()
        return AniListAccount(viewer.id, viewer.name, current, viewer.avatar?.large ?: viewer.avatar?.medium)
    }

    suspend fun search(query: String, limit: Int = 10): List<AniListAnime> {
        // Runs of whitespace collapse to one space, so "  Mob   Psycho " is searched as "Mob
        // Psycho"; blank input returns an empty list without a request.
        val q = query.trim().replace(Regex("\\s+"), " ")
        if (q.isEmpty()) return emptyList()
        val data = post(
            SEARCH,
            buildJsonObject {
                put("search", q)
                // A limit of 0 is sent as 1 and 100 as 50.
                put("perPage", limit.coerceIn(1, 50))
            },
        )
        // Null pages, media lists and items are dropped, so a partial answer gives fewer results.
        return data.field<Page>("Page")?.media.orEmpty().filterNotNull().map { it.anime() }
    }

    suspend fun anime(id: Int): AniListAnime {
        val data = post(ANIME, buildJsonObject { put("id", id) })
        return data.field<Media>("Media")?.anime() ?: throw MediaSourceException("AniList has no anime $id", 404)
    }

    /** The user's entries under one status, each anime carrying its entry. */
    suspend fun myList(userId: Int, status: AniListStatus): List<AniListAnime> {
        val data = post(
            LIST,
            buildJsonObject {
                put("userId", userId)
                put("status", status.name)
            },
            signedIn = true,
        )
        // Entries are gathered across all list groups; null groups and entries are skipped.
        val entries = data.field<ListCollection>("MediaListCollection")?.lists.orEmpty()
            .flatMap { it?.entries.orEmpty() }.filterNotNull()
        return entries.mapNotNull { entry ->
            val media = entry["media"]?.let { json.decodeFromJsonElement<Media?>(it) } ?: return@mapNotNull null
            media.anime().copy(listEntry = json.decodeFromJsonElement<AniListEntryStatus>(entry).known())
        }
    }

    /** Creates or changes the viewer's entry for [mediaId]; null fields of [update] are not sent. */
    suspend fun saveEntry(mediaId: Int, update: AniListUpdate): AniListEntryStatus {
        val variables = buildJsonObject {
            put("mediaId", mediaId)
            update.status?.let { put("status", it.name) }
            update.progress?.let { put("progress", it) }
            update.repeat?.let { put("repeat", it) }
            // With explicitNulls off, the unknown parts of a date are left out of the encoded
            // object.
            update.startedAt?.let { put("startedAt", json.encodeToJsonElement(it)) }
            update.completedAt?.let { put("completedAt", json.encodeToJsonElement(it)) }
        }
        val data = post(SAVE, variables, signedIn = true)
        // Dates come back through known(), so an all-null date reads as no date.
        return data.field<AniListEntryStatus>("SaveMediaListEntry")?.known()
            ?: throw MediaSourceException("AniList saved no entry for $mediaId")
    }

    suspend fun deleteEntry(entryId: Int) {
        // The deleted flag in the answer is not read; only a failed call throws.
        post(DELETE, buildJsonObject { put("id", entryId) }, signedIn = true)
    }

    // --- Transport --------------------------------------------------------------------------

    private inline fun <reified T> JsonObject.field(name: String): T? =
        get(name)?.let { json.decodeFromJsonElement<T?>(it) }

    /**
     * Posts one GraphQL operation and gives its `data`. A failed call, or an answer with
     * `errors`, throws [MediaSourceException] with the error's or the answer's HTTP status.
     */
    private suspend fun post(query: String, variables: JsonObject, signedIn: Boolean = false): JsonObject {
        // Reading tokens once keeps the expiry check and the header on the same token, even if the
        // field changes meanwhile.
        val current = tokens
        if (signedIn && current == null) throw signedOut()
        // The check covers signed-out reads too whenever a token is held; expiresAtMillis equal to
        // now() already counts as expired.
        if (current != null && current.expiresAtMillis <= now()) {
            onExpired()
            throw MediaSourceException("AniList session has expired", 401)
        }
        val body = buildJsonObject {
            put("query", query)
            put("variables", variables)
        }.toString().toRequestBody(JSON_TYPE)
        val request = Request.Builder().url(graphqlUrl).post(body).header("Accept", "application/json")
        if (current != null) request.header("Authorization", "Bearer ${current.accessToken}")
        // The blocking call runs on the IO dispatcher; a network failure becomes a
        // MediaSourceException with no status that keeps the cause.
        val (code, text) = withContext(Dispatchers.IO) {
            try {
                http.newCall(request.build()).execute().use { it.code to it.body.string() }
            } catch (e: IOException) {
                throw MediaSourceException("Couldn't reach AniList: ${e.message}", null, e)
            }
        }
        // A body that is not a JSON object, such as an HTML error page, gives a null root, so only
        // the HTTP code decides.
        val root = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        val error = (root?.get("errors") as? JsonArray)?.firstOrNull() as? JsonObject
        if (code !in 200..299 || error != null) {
            // HTTP 200 with errors [{status: 401}] gives 401 and calls onExpired; HTTP 500 keeps
            // 500 whatever the error says; an error without a status keeps the HTTP code.
            val status = if (code in 200..299) error?.get("status")?.jsonPrimitive?.intOrNull ?: code else code
            if (status == 401 && current != null) onExpired()
            val message = error?.get("message")?.jsonPrimitive?.content
            throw MediaSourceException(message?.let { "AniList: $it" } ?: "AniList answered HTTP $status", status)
        }
        // A 2xx answer without a data object still fails.
        return root?.get("data") as? JsonObject ?: throw MediaSourceException("AniList sent no data", code)
    }

    private fun Media.anime(): AniListAnime {
        // Order matters: romaji, English, native, userPreferred, then synonyms. After blanks and
        // repeats go, the first becomes the title and the rest become synonyms, so romaji
        // "Shingeki no Kyojin" with English "Attack on Titan" gives that romaji title and one
        // synonym; no name at all gives "#id".
        val names = listOfNotNull(title?.romaji, title?.english, title?.native, title?.userPreferred) +
            synonyms.orEmpty().filterNotNull()
        val distinct = names.filter { it.isNotBlank() }.distinct()
        return AniListAnime(
            id = id,
            idMal = idMal,
            title = distinct.firstOrNull() ?: "#$id",
            episodes = episodes ?: 0,
            listEntry = mediaListEntry?.known(),
            synonyms = distinct.drop(1),
            format = format,
            year = seasonYear ?: startDate?.year,
        )
    }

    // AniList answers an unset date as {year: null, month: null, day: null}; that counts as none.
    private fun AniListEntryStatus.known() = copy(startedAt = startedAt.known(), completedAt = completedAt.known())

    // A date counts when any of its parts is set.
    private fun AniListDate?.known() = this?.takeIf { it.year != null || it.month != null || it.day != null }

    private fun signedOut() = MediaSourceException("Not signed in to AniList", 401)

    companion object {
        // 365 days in milliseconds.
        private const val YEAR_MS = 31_536_000_000L
        private val BARE_TOKEN = Regex("[A-Za-z0-9._~+/=-]{20,}")
        private val JSON_TYPE = "application/json".toMediaType()

        // These fragments are shared by every query, so media, entries and dates always have the
        // fields the private classes decode.
        private const val DATE = "{ year month day }"
        private const val ENTRY = "id status progress repeat startedAt $DATE completedAt $DATE"
        private const val MEDIA =
            "id idMal title { romaji english native userPreferred } synonyms episodes format seasonYear startDate { year }"

        private const val VIEWER = "query Viewer { Viewer { id name avatar { large medium } } }"
        // The escaped \$ marks GraphQL variables, while $MEDIA and $ENTRY are pasted in by Kotlin.
        private const val SEARCH = "query Search(\$search: String, \$perPage: Int) { Page(perPage: \$perPage) " +
            "{ media(search: \$search, type: ANIME) { $MEDIA mediaListEntry { $ENTRY } } } }"
        private const val ANIME = "query Media(\$id: Int) { Media(id: \$id, type: ANIME) { $MEDIA mediaListEntry { $ENTRY } } }"
        private const val LIST = "query MediaListCollection(\$userId: Int, \$status: MediaListStatus) " +
            "{ MediaListCollection(userId: \$userId, type: ANIME, status: \$status) { lists { entries { $ENTRY media { $MEDIA } } } } }"
        private const val SAVE = "mutation SaveMediaListEntry(\$mediaId: Int, \$status: MediaListStatus, \$progress: Int, " +
            "\$repeat: Int, \$startedAt: FuzzyDateInput, \$completedAt: FuzzyDateInput) { SaveMediaListEntry(mediaId: \$mediaId, " +
            "status: \$status, progress: \$progress, repeat: \$repeat, startedAt: \$startedAt, completedAt: \$completedAt) { $ENTRY } }"
        private const val DELETE = "mutation DeleteMediaListEntry(\$id: Int) { DeleteMediaListEntry(id: \$id) { deleted } }"
    }
}

@Serializable
private data class Viewer(val id: Int, val name: String = "", val avatar: Avatar? = null)

@Serializable
private data class Avatar(val large: String? = null, val medium: String? = null)

@Serializable
private data class Page(val media: List<Media?>? = null)

/**
 * id has no default, so a media object without one fails decoding of the whole answer.
 */
@Serializable
private data class Media(
    val id: Int,
    val idMal: Int? = null,
    val title: MediaTitle? = null,
    val synonyms: List<String?>? = null,
    val episodes: Int? = null,
    val format: String? = null,
    val seasonYear: Int? = null,
    val startDate: AniListDate? = null,
    val mediaListEntry: AniListEntryStatus? = null,
)

@Serializable
private data class MediaTitle(
    val romaji: String? = null,
    val english: String? = null,
    val native: String? = null,
    val userPreferred: String? = null,
)

@Serializable
private data class ListCollection(val lists: List<ListGroup?>? = null)

/**
 * Entries stay raw JsonObjects so myList can decode each one both as media and as list status.
 */
@Serializable
private data class ListGroup(val entries: List<JsonObject?>? = null)
