package com.melderia.media

/**
 * Source-agnostic interface to any media backend.
 */
interface MediaSource {
    /** Unique key for this source instance, e.g. "emby:abc123" or "plex:def456". */
    val key: String

    /** Backend kind of this source. */
    val kind: String

    /** Display name for this source, e.g. "Home Emby". */
    val displayName: String

    /** Top-level libraries (collections) on this source. */
    suspend fun libraries(): List<MediaItem>

    /** Children of a parent item (Movies, Series for views; items for folders; seasons for series; episodes for seasons). */
    @Throws(MediaSourceException::class)
    suspend fun children(parent: MediaItem): List<MediaItem>

    /** Search by name across all libraries. */
    suspend fun search(query: String, limit: Int = 60): List<MediaItem>

    /** Recently added items across all libraries. */
    suspend fun recent(limit: Int = 24): List<MediaItem>

    /** Resolve a playable URL for an item. */
    @Throws(MediaSourceException::class)
    suspend fun playable(item: MediaItem): PlayableMedia?

    /**
     * Find a media item whose underlying file matches a filename.
     */
    suspend fun resolveByFilename(fileName: String): ResolveResult

    /**
     * Strict-mode resolve: returns an item only if its filename matches the
     * given fileName exactly. Returns null if no exact match exists.
     */
    suspend fun findExact(fileName: String): ResolveResult.Found?

    /** Report playback state. Does nothing by default. */
    @Throws(MediaSourceException::class)
    suspend fun reportPlayback(report: PlaybackReport) {}

    /**
     * Build an image URL for a poster/thumb/backdrop. Returns null if the
     * item has no image.
     */
    fun imageUrl(item: MediaItem, maxWidth: Int = 400): String?
}
