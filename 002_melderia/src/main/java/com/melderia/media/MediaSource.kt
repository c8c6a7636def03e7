package com.melderia.media

/**
 * The single contract every media backend implements. The UI talks only to this, never to a
 * concrete backend.
 *
 * All calls except [imageUrl] are suspending. [children], [playable] and [reportPlayback] may throw
 * [MediaSourceException] when the backend could not be asked.
 */
interface MediaSource {
    /** Stable per-source id; [server] looks sources up by it. */
    val key: String
    /** Kind of backend this source talks to. */
    val kind: String
    /**
     * Only [key] is used by [server] lookups, never this name, so two sources may share a display
     * name without clashing.
     */
    val displayName: String

    /** Top-level sections (movies, shows, music libraries…). */
    suspend fun libraries(): List<MediaItem>

    /** Children of a folder/series/album/library. */
    @Throws(MediaSourceException::class)
    suspend fun children(parent: MediaItem): List<MediaItem>

    /** Free-text search across the whole source. */
    suspend fun search(query: String, limit: Int = 60): List<MediaItem>

    /** Most-recently-added items. */
    suspend fun recent(limit: Int = 24): List<MediaItem>

    /** Playback resolution for a (playable) item. */
    @Throws(MediaSourceException::class)
    suspend fun playable(item: MediaItem): PlayableMedia?

    /** Resolve [fileName] against this source's library. */
    suspend fun resolveByFilename(fileName: String): ResolveResult

    /** The item whose file name is exactly [fileName], or null when the source does not serve it. */
    suspend fun findExact(fileName: String): ResolveResult.Found?

    /** List episodes for a season. Empty by default. */
    suspend fun seasonEpisodes(itemId: String): List<PlayableMedia> = emptyList()

    /** Stored seek-preview frames for an item. Null by default. */
    suspend fun storedSeekFrames(itemId: String): StoredSeekFrames? = null

    /** External subtitle tracks the source publishes for [itemId]. Empty by default. */
    suspend fun externalSubtitles(itemId: String): List<ExternalSubtitle> = emptyList()

    /** Report play / progress / stop to the server. Does nothing by default. */
    @Throws(MediaSourceException::class)
    suspend fun reportPlayback(
        report: PlaybackReport
    ) {}

    /** Skip markers the source declares for [itemId]. Empty by default. */
    suspend fun skipSegments(itemId: String): List<SkipSegment> = emptyList()

    /**
     * Poster/backdrop/thumb URL for an item, or null if the server has no art for it. [maxWidth] is the
     * pixel width to request.
     */
    fun imageUrl(item: MediaItem, maxWidth: Int = 400): String?
}
