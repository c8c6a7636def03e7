package com.melderia.media

import com.melderia.Logger
import com.melderia.player.Player
import com.melderia.sync.NowPlaying
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Tells the media server whose file plays here how it plays ("Report playback" in the settings):
 * started, then progress every [PROGRESS_MS] and at each pause or resume, and stopped when another
 * file takes its place or it ends, marked watched from [WATCHED] of its length on.
 */
class PlaybackReporter(
    private val player: Player,
    private val nowPlaying: StateFlow<NowPlaying?>,
    private val source: () -> MediaSource?,
    private val scope: CoroutineScope,
) {
    @Volatile var enabled = true

    init {
        scope.launch {
            var current: NowPlaying? = null
            var session = ""
            var position = 0.0
            var duration = 0.0
            var paused = false
            var lastSent = 0L
            while (isActive) {
                val s = player.state.value
                // A file that has ended is not taken up again while it stays loaded.
                val media = nowPlaying.value?.takeIf { it.copies.isNotEmpty() && !(s.eofReached && s.url == it.url) }
                if (media != current) {
                    current?.let { report(it, session, ReportState.STOPPED, position, duration) }
                    current = media
                    session = UUID.randomUUID().toString()
                    position = 0.0
                    lastSent = 0L
                }
                val playing = current
                if (playing != null && s.fileLoaded && s.url == playing.url) {
                    position = s.position
                    duration = s.duration
                    val now = System.currentTimeMillis()
                    val state = when {
                        lastSent == 0L -> ReportState.STARTED
                        s.paused != paused || now - lastSent >= PROGRESS_MS -> if (s.paused) ReportState.PAUSED else ReportState.PLAYING
                        else -> null
                    }
                    if (state != null && report(playing, session, state, position, duration)) lastSent = now
                    paused = s.paused
                }
                delay(TICK_MS)
            }
        }
    }

    /** Sends [state]; false while the file's server is not known yet. */
    private fun report(media: NowPlaying, session: String, state: ReportState, position: Double, duration: Double): Boolean {
        if (!enabled) return true
        val copy = media.copies.first()
        val server = source()?.server(copy.sourceKey) ?: return false
        val watched = state == ReportState.STOPPED && duration > 0 && position >= duration * WATCHED
        scope.launch {
            runCatching { server.reportPlayback(PlaybackReport(copy.itemId, session, state, position, duration, watched)) }
                .onFailure { Logger.w(TAG, "Couldn't report $state for ${media.fileName}: ${it.message}") }
        }
        return true
    }

    private companion object {
        const val TAG = "PlaybackReporter"
        const val TICK_MS = 500L
        const val PROGRESS_MS = 10_000L
        const val WATCHED = 0.9
    }
}
