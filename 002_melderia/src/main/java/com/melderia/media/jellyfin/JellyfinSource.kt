/*
 * Presents one Jellyfin server and user as a MediaSource: each method builds a REST path, fetches
 * JSON through the client with the session's access token, and turns item objects into MediaItem
 * or PlayableMedia values. Requests and built addresses use serverUrl, which
 * adoptPlainHttpFallback can switch to plain HTTP and resetToPreferredProbe sets back. File-name
 * lookups use an index that is built on first use and kept until refreshIndex runs again.
 */
package com.melderia.media.jellyfin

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
import com.melderia.media.SkipSegment
import com.melderia.media.StoredSeekFrames
import com.melderia.media.trickplayWidth
import com.melderia.media.TrickplaySet
import com.melderia.media.jellyfin.JellyfinClient.Companion.str
import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** One signed-in Jellyfin server and user as a [MediaSource]. */
class JellyfinSource(
    val session: JellyfinSession,
    private val client: JellyfinClient,
    /** Asks whether plain HTTP may be used at an address ([JellyfinPlainHttpConfirmer]). */
    private val confirmPlainHttp: suspend (serverUrl: String, allowPlainHttp: Boolean) -> Boolean = { _, _ -> false },
) : MediaSource {
    // Server id and user id together, so two users of one server give two sources; it becomes the
    // sourceKey of every item built here.
    override val key: String = "jellyfin:${session.serverId}:${session.userId}"
    override val kind: String = "jellyfin"
    // A blank server name falls back to the address, which then also appears in the not-found
    // message.
    override val displayName: String = session.serverName.ifBlank { session.serverUrl }

    /** Where the server is asked this session: the saved address, or its plain-HTTP form once allowed. */
    @Volatile var serverUrl: String = session.serverUrl
        // Only the two methods below write it; a URL built before a switch keeps its old address.
        private set

    /** Asks the saved address again, as at the start. */
    fun resetToPreferredProbe() {
        serverUrl = session.serverUrl
    }

    /**
     * After an https address failed as if the server spoke plain HTTP there, uses HTTP for this
     * session when the user allows it; the saved address stays https.
     */
    suspend fun adoptPlainHttpFallback(failure: Throwable): Boolean {
        // Only an https saved address qualifies, and only with a failure the client classifies as
        // plain HTTP met over TLS; otherwise nothing changes.
        if (!session.serverUrl.startsWith("https://") || !JellyfinClient.isPlainHttpSslFailure(failure)) return false
        val plain = "http://" + session.serverUrl.removePrefix("https://")
        // The user is asked before any network check; a refusal changes nothing.
        if (!confirmPlainHttp(plain, false)) return false
        // Null and false both count as a failed validation.
        if (client.validate(session, plain) != true) return false
        serverUrl = plain
        return true
    }

    /** The server's files, by file name, for matching the room's entries ([refreshIndex]). */
    @Volatile private var index: Map<String, JsonObject>? = null

    private suspend fun get(path: String) = client.get(serverUrl, path, session.accessToken)

    override suspend fun libraries(): List<MediaItem> = items(get("/UserViews?userId=${session.userId}"))

    // Sorted by season number, then episode number, then name.
    override suspend fun children(parent: MediaItem): List<MediaItem> =
        items(get("/Items?ParentId=${parent.id}&Fields=$FIELDS&SortBy=ParentIndexNumber,IndexNumber,SortName"))

    // The query is form-encoded, and only films, series and episodes are asked for.
    override suspend fun search(query: String, limit: Int): List<MediaItem> =
        items(get("/Items?SearchTerm=${enc(query)}&Recursive=true&IncludeItemTypes=Movie,Series,Episode&Limit=$limit&Fields=$FIELDS"))

    /** What this user was watching, then what was added last. */
    override suspend fun recent(limit: Int): List<MediaItem> {
        val resume = items(get("/UserItems/Resume?Limit=$limit&Fields=$FIELDS"))
        val latest = items(get("/Items/Latest?Limit=$limit&Fields=$FIELDS"))
        // Resume entries come first, so an item in both lists keeps its resume place; two answers
        // of up to 10 each are merged, de-duplicated and cut back to 10.
        return (resume + latest).distinctBy { it.id }.take(limit)
    }

    override suspend fun playable(item: MediaItem): PlayableMedia? = playableOf(get("/Items/${item.id}?Fields=$FIELDS").jsonObject)

    override suspend fun resolveByFilename(fileName: String): ResolveResult =
        findExact(fileName) ?: ResolveResult.NotFound(fileName, "$displayName has no file named $fileName")

    override suspend fun findExact(fileName: String): ResolveResult.Found? {
        // The first lookup builds and stores the index and later lookups reuse it, so files added
        // on the server stay unfound until refreshIndex runs.
        val o = byFileName(index ?: refreshIndex(), fileName) ?: return null
        // A match without an id or a file name gives null here, which resolveByFilename reports as
        // not found.
        val playable = playableOf(o) ?: return null
        return ResolveResult.Found(item(o), playable, MatchKind.EXACT_FILENAME)
    }

    /** Reads the server's file list again. */
    suspend fun refreshIndex(): Map<String, JsonObject> {
        val all = get("/Items?Recursive=true&IncludeItemTypes=Movie,Episode,Video&Fields=$FIELDS")
        // Items without a path are dropped, and when two items share a file name toMap keeps the
        // later one.
        return list(all).mapNotNull { o -> fileName(o)?.let { it to o } }.toMap().also { index = it }
    }

    /** The episodes of the season that holds episode [itemId]. */
    override suspend fun seasonEpisodes(itemId: String): List<PlayableMedia> {
        val episode = get("/Items/$itemId?Fields=$FIELDS").jsonObject
        // SeasonId first, else the parent id; with neither there is no season to list.
        val season = episode.str("SeasonId") ?: episode.str("ParentId") ?: return emptyList()
        return list(get("/Items?ParentId=$season&Fields=$FIELDS")).mapNotNull { playableOf(it) }
    }

    override suspend fun storedSeekFrames(itemId: String): StoredSeekFrames? {
        val o = get("/Items/$itemId?Fields=$FIELDS").jsonObject
        // Only the first entry of the Trickplay object is read. Its non-numeric keys are skipped,
        // and trickplayWidth picks one of the numeric widths; no pick means no seek frames.
        val byWidth = (o["Trickplay"] as? JsonObject)?.values?.firstOrNull() as? JsonObject ?: return null
        val width = trickplayWidth(byWidth.keys.mapNotNull { it.toIntOrNull() }) ?: return null
        val s = byWidth["$width"]?.jsonObject ?: return null
        return StoredSeekFrames.Jellyfin(
            serverUrl, itemId, width, session.accessToken,
            TrickplaySet(s.int("Interval"), s.int("TileWidth"), s.int("TileHeight"), s.int("ThumbnailCount"), s.int("Width"), s.int("Height")),
        )
    }

    override suspend fun externalSubtitles(itemId: String): List<ExternalSubtitle> {
        // Only the item's first media source is read; with none there are no subtitles.
        val source = mediaSource(get("/Items/$itemId?Fields=$FIELDS").jsonObject) ?: return emptyList()
        val sourceId = source.str("Id") ?: itemId
        // Keeps subtitle streams whose IsExternal is true; embedded ones are left out.
        return (source["MediaStreams"] as? JsonArray).orEmpty().map { it.jsonObject }
            .filter { it.str("Type") == "Subtitle" && (it["IsExternal"] as? JsonPrimitive)?.booleanOrNull == true }
            .map { s ->
                val codec = s.str("Codec") ?: "srt"
                // The URL names the stream index and uses the codec as the extension, srt when
                // none is given, with the token as api_key; a missing Index becomes 0.
                ExternalSubtitle(
                    "$serverUrl/Videos/$itemId/$sourceId/Subtitles/${s.int("Index")}/0/Stream.$codec?api_key=${enc(session.accessToken)}",
                    s.str("DisplayTitle") ?: s.str("Title") ?: "Subtitle ${s.int("Index")}",
                    s.str("Language"),
                )
            }
    }

    override suspend fun reportPlayback(report: PlaybackReport) {
        val body = buildJsonObject {
            put("ItemId", report.itemId)
            put("PlaySessionId", report.sessionId)
            // Seconds become ticks, e.g. 12.5 s × 10,000,000 = 125,000,000.
            put("PositionTicks", (report.positionSeconds * TICKS).toLong())
            // True only for PAUSED, so progress reports differ only by this flag.
            put("IsPaused", report.state == ReportState.PAUSED)
        }
        val path = when (report.state) {
            ReportState.STARTED -> "/Sessions/Playing"
            ReportState.PLAYING, ReportState.PAUSED -> "/Sessions/Playing/Progress"
            ReportState.STOPPED -> "/Sessions/Playing/Stopped"
        }
        client.post(serverUrl, path, session.accessToken, body)
        // Marking watched is a separate post without a body, sent after the report.
        if (report.markWatched) client.post(serverUrl, "/UserPlayedItems/${report.itemId}", session.accessToken, null)
    }

    /** Intro and credits markers; none when the server keeps none. */
    override suspend fun skipSegments(itemId: String): List<SkipSegment> {
        // A 404 answer gives an empty list; any other failure is rethrown.
        val all = try { list(get("/MediaSegments/$itemId")) } catch (e: MediaSourceException) {
            if (e.httpCode == 404) return emptyList() else throw e
        }
        // Only Intro and Outro become segments. Ticks are divided as doubles, e.g. 900,000,000 →
        // 90.0 s.
        return all.mapNotNull { s ->
            val kind = when (s.str("Type")) { "Intro" -> SkipSegment.Kind.OPENING; "Outro" -> SkipSegment.Kind.ENDING; else -> return@mapNotNull null }
            SkipSegment(kind, s.long("StartTicks") / TICKS, s.long("EndTicks") / TICKS)
        }
    }

    // Built without a request and never null; the token goes in as api_key.
    override fun imageUrl(item: MediaItem, maxWidth: Int): String? =
        "$serverUrl/Items/${item.id}/Images/Primary?maxWidth=$maxWidth&api_key=${enc(session.accessToken)}"

    private fun items(answer: JsonElement): List<MediaItem> = list(answer).map(::item)

    // A missing Id or Name becomes an empty string, and played is true only when UserData.Played
    // is the boolean true.
    private fun item(o: JsonObject) = MediaItem(
        id = o.str("Id").orEmpty(),
        name = o.str("Name").orEmpty(),
        type = typeOf(o.str("Type")),
        sourceKey = key,
        seriesName = o.str("SeriesName"),
        seriesId = o.str("SeriesId"),
        indexNumber = (o["IndexNumber"] as? JsonPrimitive)?.intOrNull,
        parentIndexNumber = (o["ParentIndexNumber"] as? JsonPrimitive)?.intOrNull,
        year = (o["ProductionYear"] as? JsonPrimitive)?.intOrNull,
        fileName = fileName(o),
        played = ((o["UserData"] as? JsonObject)?.get("Played") as? JsonPrimitive)?.booleanOrNull == true,
        collectionType = o.str("CollectionType"),
    )

    // Null without an id or a file name. Size falls to 0 without a media source, and RunTimeTicks
    // is divided, e.g. 72,000,000,000 → 7200.0 s.
    private fun playableOf(o: JsonObject): PlayableMedia? {
        val id = o.str("Id") ?: return null
        val name = fileName(o) ?: return null
        val series = o.str("SeriesName")
        return PlayableMedia(
            itemId = id,
            url = "$serverUrl/Videos/$id/stream?static=true&api_key=${enc(session.accessToken)}",
            fileName = name,
            sizeBytes = mediaSource(o)?.long("Size") ?: 0L,
            durationSeconds = o.long("RunTimeTicks") / TICKS,
            title = o.str("Name").orEmpty(),
            sourceKey = key,
            episode = series?.let {
                EpisodeInfo(it, (o["ParentIndexNumber"] as? JsonPrimitive)?.intOrNull, (o["IndexNumber"] as? JsonPrimitive)?.intOrNull,
                    seriesKey = "$key/${o.str("SeriesId")}")
            },
        )
    }

    companion object {
        /**
         * Asked for on item requests so that answers carry the path, media-source and trickplay
         * data read here.
         */
        private const val FIELDS = "Path,MediaSources,Trickplay,ProductionYear"
        private const val TICKS = 10_000_000.0

        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        /**
         * Accepts an object holding Items, or a bare array; anything else gives an empty list.
         */
        private fun list(answer: JsonElement): List<JsonObject> =
            ((answer as? JsonObject)?.get("Items") ?: answer as? JsonArray)?.jsonArray.orEmpty().map { it.jsonObject }
        private fun mediaSource(o: JsonObject) = (o["MediaSources"] as? JsonArray)?.firstOrNull()?.jsonObject
        /**
         * The item's own Path wins over its first media source's, and only the base name is kept.
         */
        private fun fileName(o: JsonObject) = (o.str("Path") ?: mediaSource(o)?.str("Path"))?.let(FileNames::baseName)
        /**
         * These two read a missing or non-numeric value as 0.
         */
        private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull ?: 0
        private fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L

        /** Jellyfin's item types as the program's. */
        fun typeOf(type: String?): MediaItemType = when (type) {
            "CollectionFolder", "UserView" -> MediaItemType.LIBRARY
            "Folder" -> MediaItemType.FOLDER
            "Series" -> MediaItemType.SERIES
            "Season" -> MediaItemType.SEASON
            "Episode" -> MediaItemType.EPISODE
            "Movie" -> MediaItemType.MOVIE
            "Video" -> MediaItemType.VIDEO
            "MusicArtist" -> MediaItemType.ARTIST
            "MusicAlbum" -> MediaItemType.ALBUM
            "Audio" -> MediaItemType.TRACK
            else -> MediaItemType.OTHER
        }
    }
}
