package com.melderia.media

/**
 * All signed-in servers as one [MediaSource]: lists are merged in [sources] order, and a call about
 * an item goes to the server that holds it ([MediaItem.sourceKey]).
 */
class CompositeMediaSource(val sources: List<MediaSource>) : MediaSource {
    override val key: String = "composite"
    override val kind: String = "composite"
    override val displayName: String = sources.joinToString(", ") { it.displayName }

    fun sourceOf(item: MediaItem): MediaSource? = sources.firstOrNull { it.key == item.sourceKey }

    private fun of(item: MediaItem): MediaSource =
        sourceOf(item) ?: throw MediaSourceException("No signed-in server holds ${item.name}")

    /** Each server's answer; one that fails is left out while another answers, unless it refuses the sign-in. */
    private suspend fun <T> merged(call: suspend (MediaSource) -> List<T>): List<T> {
        var failure: Exception? = null
        val all = sources.flatMap { s -> try { call(s) } catch (e: MediaSourceException) { failure = e; emptyList() } }
        failure?.let { if (all.isEmpty() || libraryLoadFailure(it).needsSignIn) throw it }
        return all
    }

    override suspend fun libraries(): List<MediaItem> = merged { it.libraries() }
    override suspend fun children(parent: MediaItem): List<MediaItem> = of(parent).children(parent)
    override suspend fun search(query: String, limit: Int): List<MediaItem> = merged { it.search(query, limit) }
    override suspend fun recent(limit: Int): List<MediaItem> = merged { it.recent(limit) }
    override suspend fun playable(item: MediaItem): PlayableMedia? = of(item).playable(item)

    override suspend fun resolveByFilename(fileName: String): ResolveResult {
        var last: ResolveResult = ResolveResult.NotFound(fileName, "No signed-in server holds $fileName")
        for (s in sources) {
            last = s.resolveByFilename(fileName)
            if (last is ResolveResult.Found) return last
        }
        return last
    }

    override suspend fun findExact(fileName: String): ResolveResult.Found? = sources.firstNotNullOfOrNull { it.findExact(fileName) }

    override fun imageUrl(item: MediaItem, maxWidth: Int): String? = sourceOf(item)?.imageUrl(item, maxWidth)
}

/** The entry of a server's file index named like [fileName] (its last part), the exact case first. */
fun <T> byFileName(index: Map<String, T>, fileName: String): T? {
    val wanted = FileNames.baseName(fileName)
    return index[wanted] ?: index.entries.firstOrNull { it.key.equals(wanted, ignoreCase = true) }?.value
}
