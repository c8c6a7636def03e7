/*
 * Presents one Plex Media Server as a MediaSource at session.serverUrl. JSON requests go through
 * get, which sends the server token as a header and returns the MediaContainer object; addresses
 * handed out for streams, subtitles and images carry the token in the query through url. Items
 * come from the container's Metadata list, and playback data from the first Part of the first
 * Media entry. File-name lookups use an index built on first use and kept until refreshIndex runs
 * again.
 */
package com.melderia.media.plex

import com.melderia.media.SharedHttp
import com.melderia.media.EpisodeInfo
import com.melderia.media.ExternalSubtitle
import com.melderia.media.FileNames
import com.melderia.media.byFileName
import com.melderia.media.MatchKind
import com.melderia.media.MediaItem
import com.melderia.media.MediaItemType
import com.melderia.media.MediaSource
import com.melderia.media.MediaSourceException
import com.melderia.media.PlayableMedia
import com.melderia.media.PlaybackReport
import com.melderia.media.ReportState
import com.melderia.media.ResolveResult
import com.melderia.media.StoredSeekFrames
import com.melderia.media.plexPartId
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** One Plex Media Server of a signed-in Plex account as a [MediaSource]. */
open class PlexSource(
    val session: PlexSession,
    private val http: OkHttpClient = SharedHttp.base.newBuilder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build(),
) : MediaSource {
    /**
     * Keyed by machine id alone, so the account's user does not enter the key.
     */
    override val key: String = "plex:${session.machineId}"
    override val kind: String = "plex"
    override val displayName: String = session.serverName.ifBlank { session.serverUrl }

    @Volatile private var index: Map<String, JsonObject>? = null

    /**
     * Each Directory entry becomes a library whose id is the section key and whose collection type
     * is its type text.
     */
    override suspend fun libraries(): List<MediaItem> =
        ((get("/library/sections")["Directory"] as? JsonArray).orEmpty()).map { it.jsonObject }.map { d ->
            MediaItem(d.str("key").orEmpty(), d.str("title").orEmpty(), MediaItemType.LIBRARY, key, collectionType = d.str("type"))
        }

    /**
     * A library lists all of its section; anything else lists its metadata children.
     */
    override suspend fun children(parent: MediaItem): List<MediaItem> = items(
        if (parent.type == MediaItemType.LIBRARY) get("/library/sections/${parent.id}/all") else get("/library/metadata/${parent.id}/children"),
    )

    /**
     * Every hub's results are merged and only films, series and episodes are kept; limit goes to
     * the server and also cuts the merged list.
     */
    override suspend fun search(query: String, limit: Int): List<MediaItem> =
        (get("/hubs/search?query=${enc(query)}&limit=$limit")["Hub"] as? JsonArray).orEmpty()
            .flatMap { (it.jsonObject["Metadata"] as? JsonArray).orEmpty() }.map { item(it.jsonObject) }
            .filter { it.type == MediaItemType.MOVIE || it.type == MediaItemType.SERIES || it.type == MediaItemType.EPISODE }.take(limit)

    /** What the account was watching, then what was added last. */
    override suspend fun recent(limit: Int): List<MediaItem> =
        (items(get("/hubs/continueWatching/items")) + items(get("/library/recentlyAdded"))).distinctBy { it.id }.take(limit)

    /**
     * Fetches the item's metadata again; a missing entry gives null.
     */
    override suspend fun playable(item: MediaItem): PlayableMedia? = metadata(item.id)?.let(::playableOf)

    override suspend fun resolveByFilename(fileName: String): ResolveResult =
        findExact(fileName) ?: ResolveResult.NotFound(fileName, "$displayName has no file named $fileName")

    override suspend fun findExact(fileName: String): ResolveResult.Found? {
        // The first lookup builds and stores the index, and later lookups reuse it.
        val o = byFileName(index ?: refreshIndex(), fileName) ?: return null
        // A match without a part, a file or a part key gives null, which resolveByFilename reports
        // as not found.
        return ResolveResult.Found(item(o), playableOf(o) ?: return null, MatchKind.EXACT_FILENAME)
    }

    /** Reads the server's films and episodes again, by file name. */
    suspend fun refreshIndex(): Map<String, JsonObject> {
        // One request per library for each of two type numbers, plus the library listing: three
        // libraries make seven requests.
        val all = libraries().flatMap { lib -> listOf(1, 4).flatMap { t -> metadataList(get("/library/sections/${lib.id}/all?type=$t")) } }
        // Keyed by the base name of the first part's file; when a name repeats, toMap keeps the
        // later item.
        return all.mapNotNull { o -> part(o)?.str("file")?.let { FileNames.baseName(it) to o } }.toMap().also { index = it }
    }

    override suspend fun seasonEpisodes(itemId: String): List<PlayableMedia> {
        // The item's parent rating key is taken as the season; without one the list is empty.
        val season = metadata(itemId)?.str("parentRatingKey") ?: return emptyList()
        return metadataList(get("/library/metadata/$season/children")).mapNotNull(::playableOf)
    }

    override suspend fun externalSubtitles(itemId: String): List<ExternalSubtitle> {
        // Only the first part's streams are read.
        val part = metadata(itemId)?.let(::part) ?: return emptyList()
        // Keeps streams whose streamType is 3 and that have a key; each key becomes a tokened URL,
        // titled Subtitle when it has no name.
        return (part["Stream"] as? JsonArray).orEmpty().map { it.jsonObject }
            .filter { (it["streamType"] as? JsonPrimitive)?.intOrNull == 3 && it.str("key") != null }
            .map { s -> ExternalSubtitle(url(s.str("key")!!), s.str("displayTitle") ?: "Subtitle", s.str("languageCode")) }
    }

    /** The part's first stored preview index (Plex's "sd"), whose frames the seek bar shows. */
    override suspend fun storedSeekFrames(itemId: String): StoredSeekFrames? {
        // The part id comes from the first part's key; any missing step gives no frames.
        val partId = metadata(itemId)?.let(::part)?.str("key")?.let(::plexPartId) ?: return null
        // Unknown keys in the indexes answer are ignored.
        val found = Json { ignoreUnknownKeys = true }.decodeFromJsonElement(PlexIndexesContainer.serializer(), get("/library/parts/$partId/indexes"))
        // The first index entry with an id is used.
        val indexId = found.indexes.firstNotNullOfOrNull { it.id } ?: return null
        return StoredSeekFrames.Plex(session.serverUrl, partId, indexId, session.serverToken)
    }

    override suspend fun reportPlayback(report: PlaybackReport) {
        // STARTED and PLAYING both report playing.
        val state = when (report.state) {
            ReportState.STARTED, ReportState.PLAYING -> "playing"
            ReportState.PAUSED -> "paused"
            ReportState.STOPPED -> "stopped"
        }
        get("/:/timeline?ratingKey=${report.itemId}&key=${enc("/library/metadata/${report.itemId}")}&state=$state" +
            "&time=${(report.positionSeconds * 1000).toLong()}&duration=${(report.durationSeconds * 1000).toLong()}")
        // The timeline call above sends time and duration in milliseconds, e.g. 12.5 s → 12500.
        // Marking watched is a second request made after it.
        if (report.markWatched) get("/:/scrobble?key=${report.itemId}&identifier=com.plexapp.plugins.library")
    }

    /**
     * Built without a request; url adds the token.
     */
    override fun imageUrl(item: MediaItem, maxWidth: Int): String? = url("/library/metadata/${item.id}/thumb")

    /**
     * The first Metadata entry, or null when there is none.
     */
    private suspend fun metadata(id: String) = metadataList(get("/library/metadata/$id")).firstOrNull()

    private fun items(container: JsonObject) = metadataList(container).map(::item)

    /**
     * Series name and id come from the grandparent, or from the parent for a season; numbers stay
     * null when absent, and played means a view count above 0.
     */
    private fun item(o: JsonObject) = MediaItem(
        id = o.str("ratingKey").orEmpty(),
        name = o.str("title").orEmpty(),
        type = typeOf(o.str("type")),
        sourceKey = key,
        seriesName = o.str("grandparentTitle") ?: o.str("parentTitle").takeIf { o.str("type") == "season" },
        seriesId = o.str("grandparentRatingKey") ?: o.str("parentRatingKey").takeIf { o.str("type") == "season" },
        indexNumber = o.int("index"),
        parentIndexNumber = o.int("parentIndex"),
        year = o.int("year"),
        fileName = part(o)?.str("file")?.let(FileNames::baseName),
        played = (o.int("viewCount") ?: 0) > 0,
    )

    /**
     * Null without a part, a file or a part key. Duration arrives in milliseconds, e.g. 5,400,000
     * → 5400.0 s. Size falls to 0 when absent, and episode details come only with a grandparent
     * title.
     */
    private fun playableOf(o: JsonObject): PlayableMedia? {
        val p = part(o) ?: return null
        val name = p.str("file")?.let(FileNames::baseName) ?: return null
        val series = o.str("grandparentTitle")
        return PlayableMedia(
            itemId = o.str("ratingKey").orEmpty(),
            url = url(p.str("key") ?: return null),
            fileName = name,
            sizeBytes = (p["size"] as? JsonPrimitive)?.longOrNull ?: 0L,
            durationSeconds = ((o["duration"] as? JsonPrimitive)?.longOrNull ?: 0L) / 1000.0,
            title = o.str("title").orEmpty(),
            sourceKey = key,
            episode = series?.let { EpisodeInfo(it, o.int("parentIndex"), o.int("index"), seriesKey = "$key/${o.str("grandparentRatingKey")}") },
        )
    }

    private fun url(path: String): String {
        // For example /library/metadata/7/thumb gets ?X-Plex-Token=…, while a path that already
        // has a query gets &.
        val sep = if ('?' in path) '&' else '?'
        // A trailing slash on the server address is trimmed so that the path joins with one slash.
        return "${session.serverUrl.trimEnd('/')}$path${sep}X-Plex-Token=${enc(session.serverToken)}"
    }

    /**
     * The blocking call runs on the IO dispatcher.
     */
    private suspend fun get(path: String): JsonObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(session.serverUrl.trimEnd('/') + path)
            .header("Accept", "application/json").header("X-Plex-Token", session.serverToken).build()
        val response = try { http.newCall(request).execute() } catch (e: IOException) {
            // Network failures carry no HTTP code.
            throw MediaSourceException("Couldn't reach $displayName: ${e.message}", null, e)
        }
        response.use {
            // A refused call throws with its status before the body is read.
            if (!it.isSuccessful) throw MediaSourceException("$displayName answered HTTP ${it.code}", it.code)
            val text = it.body.string()
            // A blank body, an answer that is not an object, and one without MediaContainer all
            // give an empty object.
            if (text.isBlank()) JsonObject(emptyMap())
            else (Json.parseToJsonElement(text) as? JsonObject)?.get("MediaContainer")?.jsonObject ?: JsonObject(emptyMap())
        }
    }

    companion object {
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
        /**
         * Gives null, not 0, for a missing or non-numeric value.
         */
        private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
        private fun metadataList(container: JsonElement) = ((container as? JsonObject)?.get("Metadata") as? JsonArray).orEmpty().map { it.jsonObject }
        /**
         * The first Part of the first Media entry, or null when either is missing.
         */
        private fun part(o: JsonObject) =
            ((o["Media"] as? JsonArray)?.firstOrNull()?.jsonObject?.get("Part") as? JsonArray)?.firstOrNull()?.jsonObject

        /** Plex's item types as the program's. */
        fun typeOf(type: String?): MediaItemType = when (type) {
            "movie" -> MediaItemType.MOVIE
            "show" -> MediaItemType.SERIES
            "season" -> MediaItemType.SEASON
            "episode" -> MediaItemType.EPISODE
            "artist" -> MediaItemType.ARTIST
            "album" -> MediaItemType.ALBUM
            "track" -> MediaItemType.TRACK
            "clip" -> MediaItemType.VIDEO
            else -> MediaItemType.FOLDER
        }
    }
}
