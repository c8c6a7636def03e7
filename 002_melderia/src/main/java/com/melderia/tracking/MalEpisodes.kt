/*
 * Collects the episodes of one MAL anime that can actually be played, from title searches on the
 * current media source and from local files, and keeps only those that `mal.identify` maps back to
 * the same anime id. Server candidates are gathered first and local files second, then merged into
 * one entry per episode number. Each result is cached per anime id with its timestamp, and a
 * two-permit semaphore limits how many lookups run at once.
 */
package com.melderia.tracking

import com.melderia.Logger
import com.melderia.local.LocalFile
import com.melderia.media.EpisodeInfo
import com.melderia.media.MediaItem
import com.melderia.media.MediaItemType
import com.melderia.media.MediaSource
import com.melderia.media.mal.MalAnime
import com.melderia.media.mal.MalMatch
import com.melderia.sync.episodeFromFile
import com.melderia.ui.shared.malInfo

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Finds which episodes of a MAL anime are actually available, either on the
 * current [mediaSource] or among the [localFiles], and caches the result per
 * anime for [ttlMillis].
 */
class MalEpisodes(
    private val mal: MalService,
    private val mediaSource: StateFlow<MediaSource?>,
    private val localFiles: StateFlow<List<LocalFile>>,
    private val now: () -> Long = System::currentTimeMillis,
    private val ttlMillis: Long = 10 * 60_000L,
) {
    companion object {
        private const val TAG = "MalEpisodes"
        /** At most this many title variants are searched. */
        private const val MAX_SEARCHES = 3
        /** At most this many shows are expanded into their episodes. */
        private const val MAX_SHOWS = 4
    }

    /**
     * Maps anime id to the time a result was stored and that result. Entries are overwritten,
     * never removed, and empty results are cached too.
     */
    private val known = ConcurrentHashMap<Int, Pair<Long, List<AvailableEpisode>>>()
    /**
     * Cache hits also wait for a permit, because the cache check happens inside `withPermit`.
     */
    private val gate = Semaphore(permits = 2)

    /** The available episodes that MAL identifies as [anime]; cached unless [fresh]. */
    suspend fun of(anime: MalAnime, fresh: Boolean = false): List<AvailableEpisode> = gate.withPermit {
        // A cached entry is reused only when it is younger than the TTL. With a 600000 ms TTL, an
        // entry stored at 1000 is still reused at 500000. The `return` leaves `of` directly,
        // because `withPermit` is inline.
        known[anime.id]
            ?.takeIf { !fresh && now() - it.first < ttlMillis }
            ?.let { return it.second }

        val titles = listOf(anime.title, anime.alternativeTitles?.en)
            .plus(anime.alternativeTitles?.synonyms.orEmpty())
            .filterNotNull()
        // Titles are reduced to letters and digits, and keys shorter than two characters are
        // dropped so that a one-letter key can't match almost every file.
        val normalized = titles.map(::simple).filter { it.length >= 2 }.distinct()

        val found = mutableListOf<AvailableEpisode>()

        // 1. The server: search by title and resolve each episode against MAL.
        for (candidate in serverEpisodes(titles.distinct().take(MAX_SEARCHES))) {
            // Candidates without MAL info, or that fail to identify, are skipped.
            val episode = candidate.malInfo() ?: continue
            val match = identify(episode) ?: continue
            if (match.anime.id == anime.id) {
                found += AvailableEpisode(match.episode, candidate.displayTitle, candidate)
            }
        }

        // 2. Local folder: free check by probable series, then confirm against MAL.
        for (file in localFiles.value) {
            val guess = episodeFromFile(file.name, file.directory) ?: continue
            // This cheap substring test, checked in both directions, avoids a MAL call for
            // unrelated files. For example, "Foo Bar S2" simplifies to "foobars2", which contains
            // "foobar".
            if (normalized.none { simple(guess.seriesName).let { s -> s.contains(it) || it.contains(s) } }) continue
            val match = identify(guess) ?: continue
            if (match.anime.id == anime.id) {
                found += AvailableEpisode(match.episode, file.name, localUri = file.uri)
            }
        }

        // `groupBy` keeps first-seen order, so a server entry wins over a local file with the same
        // number.
        return found
            .groupBy { it.number }
            .map { (_, dupes) -> dupes.first() }   // one playable entry per number
            .sortedBy { it.number }
            .also { known[anime.id] = now() to it }
    }

    /**
     * Cancellation is rethrown, and any other failure becomes null so that one bad episode doesn't
     * abort the whole lookup.
     */
    private suspend fun identify(episode: EpisodeInfo): MalMatch? =
        try { mal.identify(episode) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }

    private suspend fun serverEpisodes(titles: List<String>): List<MediaItem> {
        val source = mediaSource.value ?: return emptyList()
        val shows = linkedMapOf<String, MediaItem>()
        val episodes = linkedMapOf<String, MediaItem>()
        for (title in titles) {
            try {
                // `putIfAbsent` keeps the first hit seen for each key across all title searches.
                for (hit in source.search(title, limit = 20)) when (hit.type) {
                    MediaItemType.SERIES, MediaItemType.SEASON -> shows.putIfAbsent(hit.uniqueKey, hit)
                    MediaItemType.EPISODE -> episodes.putIfAbsent(hit.uniqueKey, hit)
                    else -> Unit
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed search is logged, and the remaining titles are still searched.
                Logger.w(TAG, "Couldn't search for $title: ${e.message}")
            }
        }
        // Expand the shows into their episodes, one season level deep.
        for (show in shows.values.take(MAX_SHOWS)) {
            for (child in children(source, show)) {
                if (child.type == MediaItemType.EPISODE) episodes.putIfAbsent(child.uniqueKey, child)
                else if (child.type == MediaItemType.SEASON) {
                    children(source, child)
                        .filter { it.type == MediaItemType.EPISODE }
                        .forEach { episodes.putIfAbsent(it.uniqueKey, it) }
                }
            }
        }
        return episodes.values.toList()
    }

    private suspend fun children(source: MediaSource, parent: MediaItem): List<MediaItem> =
        try { source.children(parent) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }

    /**
     * For example, "Re:Zero!" becomes "rezero".
     */
    private fun simple(title: String): String = title.lowercase().filter { it.isLetterOrDigit() }
}
