package com.melderia.tracking.detect

import com.melderia.Logger
import com.melderia.local.LocalFile
import com.melderia.local.LocalLibrary
import com.melderia.local.SeekFrames
import com.melderia.media.MediaSource
import com.melderia.sync.NowPlaying
import com.melderia.sync.episodeFromFile
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * Finds a series' other episodes around the one now playing.
 *
 * When the playing URL can be previewed as a file, the local library and the file's neighbours
 * are searched first; otherwise, or if nothing is found there, the servers' season listings are used.
 */
class EpisodeSiblings(
    private val local: LocalLibrary,
    private val servers: StateFlow<List<MediaSource>>,
) : SiblingFinder {

    override suspend fun of(np: NowPlaying): Siblings? {
        if (SeekFrames.canPreview(np.url)) {
            // Nothing usable on disk: fall through to the servers.
            fromFiles(np)?.let { return it }
        }
        return fromServers(np)
    }

    private suspend fun fromFiles(np: NowPlaying): Siblings? {
        val me = np.episode ?: return null
        // Without an episode number there is nothing to order by, so the file search gives up.
        val number = me.episode ?: return null
        val known = local.files.value
        val mine = known.firstOrNull { it.uri == np.url }

        // Without a known folder for the playing file, also look at the files next to it.
        val pool = if (mine != null && mine.folderUri.isNotEmpty()) {
            known
        } else {
            known + withContext(Dispatchers.IO) { local.neighbours(np.url) }
        }

        val same = pool.filter { it.uri != np.url }
            .mapNotNull { f ->
                val k = episodeFromFile(f.name, f.directory) ?: return@mapNotNull null
                if (k.seriesKey != me.seriesKey || k.season != me.season) return@mapNotNull null
                val other = k.episode ?: return@mapNotNull null
                // Another file with the playing episode's number is a second copy, not a sibling,
                // so it is dropped.
                if (other == number) null else other to f
            }

        // Prefer episodes from the playing file's own folder; fall back to every match.
        val near = mine?.let { m ->
            same.filter { (_, f) -> f.folderUri == m.folderUri && f.directory == m.directory }
                .takeIf { it.isNotEmpty() }
        } ?: same

        // Keeps one file per episode number, the first in pool order, so library files win over
        // neighbours.
        val picked = near.distinctBy { it.first }.map { (n, f) -> f.toEpisode(n) }

        // Example: playing 5 with siblings 3, 4, 6, 7 gives 6, 4, 7, 3. An empty list gives null,
        // letting the caller try the servers.
        return picked.takeIf { it.isNotEmpty() }
            ?.let { Siblings(number, nearestFirst(number, it)) }
    }

    private suspend fun fromServers(np: NowPlaying): Siblings? {
        for (copy in np.copies) {
            val source = servers.value.firstOrNull { it.key == copy.sourceKey } ?: continue
            val season = try {
                source.seasonEpisodes(copy.itemId)
            } catch (e: CancellationException) {
                throw e // a coroutine being cancelled is not "this server had no season"
            } catch (e: Exception) {
                Logger.w(TAG, "No season from ${source.displayName}: ${e.message}")
                continue
            }
            val mine = season.firstOrNull { it.itemId == copy.itemId }
            // The server's own numbering wins. If neither it nor the playing item has a number,
            // this copy is skipped.
            val number = mine?.episode?.episode ?: np.episode?.episode ?: continue
            // A duration of zero or less becomes null. The last flag is true here and false for
            // local files.
            val others = season.filter { it.itemId != copy.itemId }
                .mapNotNull { p -> val n = p.episode?.episode ?: return@mapNotNull null; if (n == number) null else p to n }
                .distinctBy { it.second }
                .map { (p, n) ->
                    EpisodeFile(n, p.url, p.fileName, p.sizeBytes, p.durationSeconds.takeIf { it > 0 }, true)
                }
            // The first copy whose server lists another episode ends the search, so later copies
            // are not asked.
            if (others.isNotEmpty()) return Siblings(number, nearestFirst(number, others))
        }
        return null
    }

    private fun LocalFile.toEpisode(number: Int) =
        EpisodeFile(number, uri, name, sizeBytes, null, false)

    companion object {
        private const val TAG = "EpisodeSiblings"

        /**
         * Orders episodes by distance from the current episode; on a tie the later episode comes first.
         */
        fun nearestFirst(number: Int, others: List<EpisodeFile>): List<EpisodeFile> =
            others.sortedWith(
                compareBy<EpisodeFile> { abs(it.number - number) }.thenByDescending { it.number },
            )
    }
}
