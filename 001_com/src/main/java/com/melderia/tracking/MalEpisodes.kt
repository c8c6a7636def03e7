package com.melderia.tracking

import android.os.SystemClock
import com.melderia.Logger
import com.melderia.local.LocalFile
import com.melderia.media.EpisodeInfo
import com.melderia.media.MediaItem
import com.melderia.media.MediaItemType
import com.melderia.media.MediaSource
import com.melderia.media.Redact
import com.melderia.media.mal.MalAnime
import com.melderia.media.mal.MalMatch
import com.melderia.ui.shared.malInfo
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Figures out which individual episodes you actually have to play, for a given MyAnimeList show.
 *
 * The subtlety is that a show can come from a few different places at once — the streaming server,
 * files sitting on the device — and a file's name usually says nothing about which show it belongs
 * to. The only way to find out is to read the file: parse its name into an "episode", then ask
 * MyAnimeList who that episode plays in.
 *
 * So our local files have to be parsed first. That depends only on what's on disk, not on which
 * show you're looking at, so it's cached.
 */
class MalEpisodes(
    private val mal: MalService,
    private val mediaSource: StateFlow<MediaSource?>,
    private val localFiles: StateFlow<List<LocalFile>>,
    private val now: () -> Long = SystemClock::elapsedRealtime,
    private val ttlMillis: Long = 10 * 60_000L,
) {

    /** anime id → when we computed it, and what we found. */
    private val known = ConcurrentHashMap<Int, Pair<Long, List<AvailableEpisode>>>()

    /** How many lookups can run at once. */
    private val gate = Semaphore(2)

    /** Every local file, parsed. Cached against the *identity of the file list*, so the parses
     *  run again only when that list is replaced. */
    @Volatile
    private var parsedFiles: Pair<List<LocalFile>, List<LocalEpisode>>? = null

    private val parsing = Mutex()

    /**
     * At most two lookups run at once; a caller waits for a permit even when the answer is already
     * cached.
     */
    suspend fun of(anime: MalAnime, fresh: Boolean = false): List<AvailableEpisode> =
        gate.withPermit {
            if (!fresh) {
                val cached = known[anime.id]
                // With the default ttlMillis of 10 * 60_000, an entry is reused for up to 600,000
                // ms; fresh = true always recomputes and overwrites it.
                if (cached != null && now() - cached.first < ttlMillis) return cached.second
            }

            // The names used to find candidate streams — title first, English and synonyms after.
            // It's fuzzy, but fuzzy is fine, because we only keep candidates we have identified.
            val names = listOfNotNull(anime.title, anime.alternativeTitles?.en) +
                (anime.alternativeTitles?.synonyms ?: emptyList())
            // Names shorter than two characters after simplifying are dropped, since they would be
            // contained in almost any series name.
            val needles = names.map(::simple).filter { it.length >= 2 }.distinct()

            val found = mutableListOf<AvailableEpisode>()

            // --- Streaming server: search by name, then walk the series tree to the episodes ---
            for (episode in serverEpisodes(names.distinct().take(MAX_SEARCHES))) {
                val info = episode.malInfo() ?: continue
                val match = identify(info) ?: continue
                if (match.anime.id == anime.id) {
                    found += AvailableEpisode(match.episode, episode.displayTitle, stream = episode)
                }
            }

            // --- Local files: only those whose series name contains one of the show's names
            //     get identified ---
            val parsed = parsedLocal()
            val candidates = withContext(Dispatchers.Default) {
                parsed.filter { local -> needles.any { it in local.simpleSeries } }
            }
            for (candidate in candidates) {
                val match = identify(candidate.info) ?: continue
                if (match.anime.id == anime.id) {
                    found += AvailableEpisode(match.episode, candidate.file.name, local = candidate.file.uri)
                }
            }

            // One entry per episode number. Server episodes were added first, so when a stream and
            // a local file share a number, the stream is kept.
            val result = found
                .groupBy { it.number }
                .values
                .map { it.first() }
                .sortedBy { it.number }

            // Empty results are cached too, so a show with nothing available isn't searched again
            // until the entry expires.
            known[anime.id] = now() to result
            result
        }

    /** Parse every local file — once, then remember it for as long as the file list itself
     *  doesn't change. */
    private suspend fun parsedLocal(): List<LocalEpisode> {
        // Read once, so the list that is parsed is the same list the result is cached against.
        val files = localFiles.value
        // Compared by identity, not equality: a replaced list always reparses, even with the same
        // files, and the check stays cheap.
        parsedFiles?.let { (cachedFrom, cached) -> if (cachedFrom === files) return cached }
        return parsing.withLock {
            // Checked again under the lock, because another caller may have finished parsing this
            // same list while we waited.
            parsedFiles?.let { (cachedFrom, cached) -> if (cachedFrom === files) return cached }
            val computed = withContext(Dispatchers.Default) {
                files.mapNotNull { file ->
                    val info = file.malInfo() ?: return@mapNotNull null
                    LocalEpisode(file, info, simple(info.series))
                }
            }
            parsedFiles = files to computed
            computed
        }
    }

    /** The show and episode for [info], or null when the lookup fails. */
    private suspend fun identify(info: EpisodeInfo): MalMatch? =
        try {
            mal.identify(info)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }

    // ── Streaming server ─────────────────────────────────────────────────────

    /** Episodes found directly by search, or a level or two down the first few shows found. */
    private suspend fun serverEpisodes(names: List<String>): List<MediaItem> {
        val source = mediaSource.value ?: return emptyList()

        // Insertion-ordered maps with putIfAbsent keep the first item seen per key, so MAX_SHOWS
        // takes the earliest search hits.
        val shows = LinkedHashMap<String, MediaItem>()
        val episodes = LinkedHashMap<String, MediaItem>()

        for (name in names) {
            val results = try {
                source.search(name, 20)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed search is logged with tokens redacted, and the remaining names are
                // still searched.
                Logger.w(TAG, "Couldn't search for $name: ${Redact.tokens(e.message)}")
                continue
            }
            for (item in results) {
                when (item.type) {
                    MediaItemType.SERIES, MediaItemType.SEASON -> shows.putIfAbsent(item.uniqueKey, item)
                    MediaItemType.EPISODE -> episodes.putIfAbsent(item.uniqueKey, item)
                    else -> Unit
                }
            }
        }

        for (show in shows.values.take(MAX_SHOWS)) {
            for (child in children(source, show)) {
                when (child.type) {
                    MediaItemType.EPISODE -> episodes.putIfAbsent(child.uniqueKey, child)
                    // Seasons are followed one level further; deeper nesting is not walked.
                    MediaItemType.SEASON -> for (grandchild in children(source, child)) {
                        if (grandchild.type == MediaItemType.EPISODE) {
                            episodes.putIfAbsent(grandchild.uniqueKey, grandchild)
                        }
                    }
                    else -> Unit
                }
            }
        }

        return episodes.values.toList()
    }

    private suspend fun children(source: MediaSource, parent: MediaItem): List<MediaItem> =
        try {
            source.children(parent)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }

    // ── Local files ──────────────────────────────────────────────────────────

    private data class LocalEpisode(
        val file: LocalFile,
        val info: EpisodeInfo,
        /** Lowercased and stripped of everything but letters and digits, so a match is a plain
         *  `contains` on the name a show is known by. */
        val simpleSeries: String,
    )

    /** Lowercased, letters and digits only. */
    private fun simple(title: String): String =
        title.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    private companion object {
        const val TAG = "MalEpisodes"

        /** Titles searched per lookup. */
        const val MAX_SEARCHES = 3

        /** Shows drilled into per lookup. */
        const val MAX_SHOWS = 4
    }
}
