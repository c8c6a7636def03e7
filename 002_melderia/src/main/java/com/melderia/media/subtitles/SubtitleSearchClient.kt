/*
 * Runs subtitle searches against OpenSubtitles and Subdl side by side and fetches the file of a
 * chosen result. search starts one coroutine per service whose API key is set, wraps each in
 * runCatching, then merges and sorts the lists. download sends a result back to the service named
 * by its provider, using the ref that service's search stored. Every HTTP exchange goes through
 * call (text) or bytes (raw body) on the IO dispatcher, and both turn network and HTTP failures
 * into MediaSourceException. The OpenSubtitles token is shared state: loginOpenSubtitles or
 * setOpenSubtitlesToken sets it, and each later signed-in OpenSubtitles request carries it.
 */
package com.melderia.media.subtitles

import com.melderia.media.SharedHttp
import com.melderia.media.MediaSourceException
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Searches and downloads subtitles from OpenSubtitles (REST v1: the API key in a header, and
 * the user's token when signed in) and Subdl (the API key in the query; downloads are zips).
 * A service without an API key is not asked; with neither, [configured] is false.
 */
class SubtitleSearchClient(
    private val openSubtitlesApiKey: String,
    private val subdlApiKey: String,
    private val userAgent: String,
    http: OkHttpClient? = null,
    private val openSubtitlesUrl: String = "https://api.opensubtitles.com",
    private val subdlUrl: String = "https://api.subdl.com",
    private val subdlDownloadUrl: String = "https://dl.subdl.com",
) {
    /**
     * A client passed in is used as it is; otherwise one is derived from the shared base client
     * with a 10 s connect and a 30 s read timeout.
     */
    private val http: OkHttpClient = http ?: SharedHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Lenient parsing: unknown fields are skipped, and with coerceInputValues a null in a field
     * that has a default takes the default, so a download_count of null reads as 0.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }

    /**
     * Written by the sign-in paths and read by openSubtitlesRequest, which may run on other
     * threads, hence volatile.
     */
    @Volatile
    private var token: String? = null

    /**
     * True when at least one API key is non-blank; search asks exactly the services counted here.
     */
    val configured: Boolean get() = openSubtitlesApiKey.isNotBlank() || subdlApiKey.isNotBlank()

    /** The signed-in OpenSubtitles user's token, sent with searches and downloads; null when signed out. */
    fun setOpenSubtitlesToken(token: String?) {
        this.token = token
    }

    /**
     * Asks every configured service; exact hash matches come first, then the most downloaded.
     * One service failing leaves the other's results; all failing throws the first failure.
     */
    suspend fun search(query: SubtitleSearchQuery): List<SubtitleSearchResult> = coroutineScope {
        // Both requests run concurrently; runCatching keeps one service's exception from
        // cancelling the other, and awaiting in list order keeps OpenSubtitles before Subdl.
        val asks = listOfNotNull(
            if (openSubtitlesApiKey.isNotBlank()) async { runCatching { searchOpenSubtitles(query) } } else null,
            if (subdlApiKey.isNotBlank()) async { runCatching { searchSubdl(query) } } else null,
        ).map { it.await() }
        if (asks.isEmpty()) throw MediaSourceException("No subtitle service is set up")
        // With both services configured and both failing, the OpenSubtitles exception is thrown,
        // as it is first in the list.
        if (asks.all { it.isFailure }) throw asks.first().exceptionOrNull()!!
        // Failed services add nothing. Hash matches sort first, then by downloads; Subdl results
        // always have 0 downloads and no hash match. Example: an OpenSubtitles hash match with 10
        // downloads, an OpenSubtitles result with 500 and a Subdl result come out in that order.
        asks.flatMap { it.getOrDefault(emptyList()) }
            .sortedWith(compareByDescending<SubtitleSearchResult> { it.exactHashMatch }.thenByDescending { it.downloads })
    }

    suspend fun download(result: SubtitleSearchResult): SubtitleDownload = when (result.provider) {
        SubtitleProvider.OPENSUBTITLES -> {
            // ref holds the numeric file id written by searchOpenSubtitles, sent as a JSON number.
            val body = buildJsonObject { put("file_id", result.ref.toLong()) }.toString()
            // The download endpoint answers with a link and maybe a file name, not the file; a
            // second request fetches the bytes.
            val link = json.decodeFromString<OsLink>(
                call(openSubtitlesRequest("/api/v1/download").post(body.toRequestBody(JSON_TYPE)), OS),
            )
            // The link is fetched without the Api-Key or token headers; a missing file name falls
            // back to the release name plus ".srt".
            SubtitleDownload(link.fileName ?: "${result.releaseName}.srt", bytes(Request.Builder().url(link.link), OS), result.language)
        }
        SubtitleProvider.SUBDL -> {
            // ref is the url field from the Subdl search, appended to the download base with its
            // trailing slashes removed.
            val zip = bytes(Request.Builder().url(subdlDownloadUrl.trimEnd('/') + result.ref), SUBDL)
            // Unzipping runs on the IO dispatcher; a zip without an entry of a subtitle type ends
            // in the exception below.
            val (name, content) = withContext(Dispatchers.IO) { firstSubtitleIn(zip) }
                ?: throw MediaSourceException("The Subdl download holds no subtitle file")
            SubtitleDownload(name, content, result.language)
        }
    }

    /** Signs in to OpenSubtitles; the service's own message is the failure's, e.g. for a wrong password. */
    suspend fun loginOpenSubtitles(username: String, password: String): OpenSubtitlesAccount {
        if (openSubtitlesApiKey.isBlank()) throw MediaSourceException("OpenSubtitles is not set up")
        val body = buildJsonObject {
            put("username", username)
            put("password", password)
        }.toString()
        // signedIn = false keeps any earlier token off the login request. A rejected login throws
        // from call with the service's own message.
        val login = json.decodeFromString<OsLogin>(
            call(openSubtitlesRequest("/api/v1/login", signedIn = false).post(body.toRequestBody(JSON_TYPE)), OS),
        )
        // The new token applies to all later requests of this client; the returned account lets
        // the caller keep it and hand it back through setOpenSubtitlesToken.
        token = login.token
        return OpenSubtitlesAccount(login.token, username)
    }

    private suspend fun searchOpenSubtitles(query: SubtitleSearchQuery): List<SubtitleSearchResult> {
        // The service wants the parameters sorted and lowercase.
        val url = "${openSubtitlesUrl.trimEnd('/')}/api/v1/subtitles".toHttpUrl().newBuilder().apply {
            // Parameters are added in alphabetical order of name; a new one must go in at its
            // sorted place.
            query.episode?.let { addQueryParameter("episode_number", "$it") }
            addQueryParameter("languages", query.language.lowercase())
            query.movieHash?.let { addQueryParameter("moviehash", it) }
            // A blank title is left out, so a search by hash alone is possible.
            if (query.query.isNotBlank()) addQueryParameter("query", query.query.trim().lowercase())
            query.season?.let { addQueryParameter("season_number", "$it") }
        }.build()
        // The full URL string goes through openSubtitlesRequest, which keeps anything starting
        // with http as it is and still adds the headers.
        val page = json.decodeFromString<OsPage>(call(openSubtitlesRequest(url.toString()).get(), OS))
        return page.data.flatMap { item ->
            val a = item.attributes
            // Each file of each item becomes its own result, so an item with two files gives two
            // results sharing its release, language and counts.
            a.files.map { file ->
                SubtitleSearchResult(
                    id = "os:${file.fileId}",
                    provider = SubtitleProvider.OPENSUBTITLES,
                    releaseName = a.release?.takeIf { it.isNotBlank() } ?: file.fileName ?: "Subtitle ${file.fileId}",
                    language = a.language ?: query.language,
                    hearingImpaired = a.hearingImpaired,
                    downloads = a.downloadCount,
                    exactHashMatch = a.moviehashMatch,
                    ref = "${file.fileId}",
                )
            }
        }
    }

    private suspend fun searchSubdl(query: SubtitleSearchQuery): List<SubtitleSearchResult> {
        val url = "${subdlUrl.trimEnd('/')}/api/v1/subtitles".toHttpUrl().newBuilder().apply {
            // Subdl takes its key as a query parameter rather than a header.
            addQueryParameter("api_key", subdlApiKey)
            if (query.query.isNotBlank()) addQueryParameter("film_name", query.query.trim())
            query.fileName?.let { addQueryParameter("file_name", it) }
            // Subdl gets the language upper-case while OpenSubtitles gets it lower-case; "en" is
            // sent here as "EN".
            addQueryParameter("languages", query.language.uppercase())
            query.season?.let { addQueryParameter("season_number", "$it") }
            query.episode?.let { addQueryParameter("episode_number", "$it") }
            // Either a season or an episode marks the search as a TV one.
            if (query.season != null || query.episode != null) addQueryParameter("type", "tv")
            addQueryParameter("subs_per_page", "30")
            addQueryParameter("hi", "1")
        }.build()
        val page = json.decodeFromString<SubdlPage>(call(Request.Builder().url(url).header("User-Agent", userAgent).get(), SUBDL))
        // A false or missing status is an error even on HTTP 200; inside search this only drops
        // Subdl's results.
        if (!page.status) throw MediaSourceException(page.error?.let { "Subdl: $it" } ?: "Subdl found nothing")
        // Entries without a url are dropped, which is what lets ref use s.url!! below.
        return page.subtitles.filter { !it.url.isNullOrBlank() }.map { s ->
            SubtitleSearchResult(
                id = "subdl:${s.url}",
                provider = SubtitleProvider.SUBDL,
                releaseName = s.releaseName ?: s.name ?: "Subtitle",
                language = (s.language ?: query.language).lowercase(),
                hearingImpaired = s.hi,
                downloads = 0,
                exactHashMatch = false,
                ref = s.url!!,
            )
        }
    }

    private fun openSubtitlesRequest(path: String, signedIn: Boolean = true): Request.Builder {
        val url = if (path.startsWith("http")) path else openSubtitlesUrl.trimEnd('/') + path
        val request = Request.Builder().url(url)
            .header("Api-Key", openSubtitlesApiKey)
            .header("User-Agent", userAgent)
            .header("Accept", "application/json")
        // The bearer token is added only when one is set and signedIn is true.
        if (signedIn) token?.let { request.header("Authorization", "Bearer $it") }
        return request
    }

    /**
     * Sends [builder]'s request and gives the answer's text. A failed call throws
     * [MediaSourceException] with the service's `message` or `error` when it sent one.
     */
    private suspend fun call(builder: Request.Builder, service: String): String = withContext(Dispatchers.IO) {
        // execute blocks, which is why the whole call runs on the IO dispatcher; a connection
        // failure becomes MediaSourceException without an HTTP code.
        val response = try { http.newCall(builder.build()).execute() } catch (e: IOException) {
            throw MediaSourceException("Couldn't reach $service: ${e.message}", null, e)
        }
        response.use {
            // The body is read before the status check so that an error answer's JSON can supply
            // the message.
            val text = it.body.string()
            if (!it.isSuccessful) {
                // Anything other than a JSON object with a primitive message or error field gives
                // null here, and the generic "answered HTTP" text is used instead.
                val said = runCatching {
                    val root = json.parseToJsonElement(text) as JsonObject
                    (root["message"] ?: root["error"])?.jsonPrimitive?.contentOrNull
                }.getOrNull()
                throw MediaSourceException(said ?: "$service answered HTTP ${it.code}", it.code)
            }
            text
        }
    }

    private suspend fun bytes(builder: Request.Builder, service: String): ByteArray = withContext(Dispatchers.IO) {
        val response = try { http.newCall(builder.header("User-Agent", userAgent).build()).execute() } catch (e: IOException) {
            throw MediaSourceException("Couldn't reach $service: ${e.message}", null, e)
        }
        response.use {
            // Unlike call, an error body is not parsed; only the status code is reported.
            if (!it.isSuccessful) throw MediaSourceException("$service answered HTTP ${it.code}", it.code)
            it.body.bytes()
        }
    }

    /** The first .srt, .ass, .ssa, .vtt or .sub entry of [zip], by name and bytes. */
    private fun firstSubtitleIn(zip: ByteArray): Pair<String, ByteArray>? {
        // Entries are read in archive order and the first match wins; its bytes are read to the
        // end of that entry.
        ZipInputStream(ByteArrayInputStream(zip)).use { input ->
            while (true) {
                val entry = input.nextEntry ?: return null
                // Folders are dropped from the name: "subs/Show.EN.SRT" gives "Show.EN.SRT", whose
                // type "srt" matches after lower-casing.
                val name = entry.name.substringAfterLast('/')
                // A name without a dot gives an empty type and is skipped, as are directories.
                if (!entry.isDirectory && name.substringAfterLast('.', "").lowercase() in SUBTITLE_TYPES) {
                    return name to input.readBytes()
                }
            }
        }
    }

    companion object {
        private const val OS = "OpenSubtitles"
        private const val SUBDL = "Subdl"
        private val JSON_TYPE = "application/json".toMediaType()
        private val SUBTITLE_TYPES = setOf("srt", "ass", "ssa", "vtt", "sub")
    }
}

@Serializable
private data class OsLogin(val token: String)

@Serializable
private data class OsLink(val link: String, @SerialName("file_name") val fileName: String? = null)

@Serializable
private data class OsPage(val data: List<OsItem> = emptyList())

@Serializable
private data class OsItem(val attributes: OsAttributes = OsAttributes())

/**
 * Fields that are absent or null take these defaults, so a sparse item still yields results.
 */
@Serializable
private data class OsAttributes(
    val release: String? = null,
    val language: String? = null,
    @SerialName("download_count") val downloadCount: Int = 0,
    @SerialName("hearing_impaired") val hearingImpaired: Boolean = false,
    @SerialName("moviehash_match") val moviehashMatch: Boolean = false,
    val files: List<OsFile> = emptyList(),
)

/**
 * file_id has no default, so a file entry without one makes decoding the whole page throw, and
 * that service's search counts as failed.
 */
@Serializable
private data class OsFile(@SerialName("file_id") val fileId: Long, @SerialName("file_name") val fileName: String? = null)

/**
 * status defaults to false, so an answer without it is treated as a failure in searchSubdl.
 */
@Serializable
private data class SubdlPage(
    val status: Boolean = false,
    val error: String? = null,
    val subtitles: List<SubdlSubtitle> = emptyList(),
)

@Serializable
private data class SubdlSubtitle(
    @SerialName("release_name") val releaseName: String? = null,
    val name: String? = null,
    val language: String? = null,
    val url: String? = null,
    val hi: Boolean = false,
)
