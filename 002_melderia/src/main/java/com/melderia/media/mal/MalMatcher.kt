package com.melderia.media.mal

import com.melderia.media.EpisodeInfo

/** Ana dizi mi: seri olmalı ve 1–2 bölümlük bir ONA olmamalı. */
fun MalAnime.isMainSeries(): Boolean {
    if (!isSeries) return false
    // An ONA with 0 episodes still counts as main series.
    if (mediaType == "ona" && numEpisodes in 1..2) return false
    return true
}

/**
 * Finds the MAL anime and episode for a played episode: a stored mapping or a known MAL id wins;
 * otherwise the series title is searched, main series, the name's year and the user's lists (if [readLists]) come first,
 * and later seasons or episodes past the first season's count follow the sequel chain.
 */
class MalMatcher(private val catalog: MalCatalog, private val readLists: Boolean = true) {

    suspend fun match(info: EpisodeInfo, mapping: MalMapping?): MalMatch? {
        val episode = info.episode ?: 1
        mapping?.let { m -> return catalog.anime(m.malId)?.let { MalMatch(it, episode - m.offset, sure = true) } }
        info.malId?.let { id -> return catalog.anime(id)?.let { MalMatch(it, episode, sure = true) } }

        val wanted = normalize(info.seriesName)
        if (wanted.isEmpty()) return null
        val found = catalog.search(info.seriesName)
        if (found.isEmpty()) return null
        val listed = if (readLists) (catalog.watching() + catalog.completed()).map { it.first.id }.toSet() else emptySet()
        val exact = found.filter { a -> a.titles.any { normalize(it) == wanted } }
        // Same-titled entries are narrowed by main series, then the year, then the user's lists.
        var pool = exact.ifEmpty { found }
        pool.filter { it.isMainSeries() }.takeIf { it.isNotEmpty() }?.let { pool = it }
        info.year?.let { y -> pool.filter { it.year == y }.takeIf { it.isNotEmpty() }?.let { pool = it } }
        pool.filter { it.id in listed }.takeIf { it.isNotEmpty() }?.let { pool = it }
        val best = pool.first()
        val sure = exact.isNotEmpty() && (pool.size == 1 || best.id in listed)

        // Season N is the (N-1)th sequel of the first season; an absolute episode number past a
        // season's count carries into the next one.
        var anime = best
        var ep = episode
        repeat(((info.season ?: 1) - 1).coerceAtLeast(0)) { anime = sequel(anime) ?: return MalMatch(best, episode, false, found) }
        while (anime.numEpisodes in 1 until ep) {
            val next = sequel(anime) ?: break
            ep -= anime.numEpisodes
            anime = next
        }
        return MalMatch(anime, ep, sure, if (sure) emptyList() else found.filter { it.id != anime.id })
    }

    /** The main-series sequel of [anime], read from its full record. */
    private suspend fun sequel(anime: MalAnime): MalAnime? {
        val full = catalog.anime(anime.id) ?: return null
        val id = full.relatedAnime.firstOrNull { it.relationType == "sequel" && (it.node.mediaType == null || it.node.isMainSeries()) }?.node?.id
        return id?.let { catalog.anime(it) }
    }

    private fun normalize(title: String): String =
        title.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
}
