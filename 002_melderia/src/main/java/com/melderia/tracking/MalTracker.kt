package com.melderia.tracking

import com.melderia.player.Player
import com.melderia.sync.NowPlaying
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Tracks what's playing and reports plays to MAL (and AniList when given): an episode is reported once per file, when
 * the end of the file is reached or playback crosses [WATCHED_FRACTION] of its duration.
 */
internal class MalTracker(
    scope: CoroutineScope,
    player: Player,
    nowPlaying: StateFlow<NowPlaying?>,
    private val service: MalService,
    /** AniList is fed the same plays as MyAnimeList. */
    private val anilist: AniListService? = null,
) {
    /**
     * URL of the file last passed to service.playing; null when nothing is playing.
     */
    private var url: String? = null
    /**
     * Ensures service.watched is called at most once per file.
     */
    private var reported = false

    init {
        scope.launch {
            combine(nowPlaying, player.state) { np, ps -> np to ps }.collect { (np, ps) ->
                if (np?.url != url) {
                    // Playback moved to another file (or stopped): fresh slate, and the
                    // service decides what detection means for the new show.
                    url = np?.url
                    reported = false
                    service.playing(np?.episode)
                    anilist?.playing(np?.episode)
                }
                if (np == null) return@collect

                val info = np.episode ?: return@collect
                // Until the player has loaded this same URL, its position and duration may belong
                // to another file.
                if (reported || ps.url != np.url || !ps.fileLoaded) return@collect

                // Falls back to the hint when the player reports no duration; with 1440 s, the
                // episode counts as watched at 1296 s.
                val duration = if (ps.duration > 0.0) ps.duration else np.durationHint
                if (duration <= 0.0) return@collect

                // Reaching the end of the file counts as watched; WATCHED_FRACTION covers
                // playback that stops short of it.
                if (ps.eofReached || ps.position >= duration * WATCHED_FRACTION) {
                    // Set before the call so later emissions for this file don't report it again.
                    reported = true
                    service.watched(info)
                    anilist?.watched(info)
                }
            }
        }
    }

    companion object {
        // Share of the duration after which an episode counts as watched.
        const val WATCHED_FRACTION = 0.9
    }
}
