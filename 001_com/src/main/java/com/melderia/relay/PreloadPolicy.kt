package com.melderia.relay

import com.melderia.data.AppSettings
import com.melderia.player.PlaybackState
import com.melderia.sync.NowPlaying
import com.melderia.sync.PlaylistStatus

/**
 * Decides whether preloading of playlist items may run, based on the
 * Wi-Fi/Mobile toggles, the playlist status and the state of the current item.
 */
object PreloadPolicy {
    /** Seconds of buffer a remote current item needs before preload may run. */
    const val MIN_PLAYBACK_CACHE_SECONDS = 15.0
    /** Within 20s of EOF, don't block preload on buffer depth. */
    const val EOF_MARGIN_SECONDS = 20.0

    /**
     * Only http and https URLs count as remote; null, blank or local paths are never held back by
     * buffer depth.
     */
    fun isRemoteUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return url.startsWith("http://", ignoreCase = true) ||
            url.startsWith("https://", ignoreCase = true)
    }

    fun gate(
        settings: AppSettings,
        onUnmetered: Boolean,
        nowPlaying: NowPlaying?,
        playback: PlaybackState,
        playlistStatus: PlaylistStatus,
        relayCurrentIncomplete: Boolean,
    ): PreloadGate {
        // Unmetered networks use the Wi-Fi toggle; anything else uses the Mobile toggle.
        val toggleOn = if (onUnmetered) settings.preDownloadPlaylistWifi
            else settings.preDownloadPlaylistMobile
        if (!toggleOn) return PreloadGate.DISABLED_BY_SETTING

        // Never start a download while the playlist is resolving or loading.
        when (playlistStatus) {
            is PlaylistStatus.Resolving, is PlaylistStatus.Loading ->
                return PreloadGate.YIELD_TO_PLAYBACK
            else -> Unit
        }

        // Current item not safely cached
        if (nowPlaying != null) {
            // Without a current item, these playback checks are skipped entirely.
            if (!playback.fileLoaded || playback.buffering || playback.seeking) {
                return PreloadGate.YIELD_TO_PLAYBACK
            }
            if (relayCurrentIncomplete) return PreloadGate.YIELD_TO_PLAYBACK
            val remoteCurrent = isRemoteUrl(nowPlaying.url)
            // With duration 300 and position 280 or later, the item counts as near EOF. A duration
            // of 0 (unknown) relies on eofReached alone.
            val nearEof = playback.eofReached ||
                (playback.duration > 0.0 && playback.position >= playback.duration - EOF_MARGIN_SECONDS)
            // For example, a remote item at 100s of 300s with 10s cached yields to playback.
            if (remoteCurrent && !nearEof && playback.cacheSeconds < MIN_PLAYBACK_CACHE_SECONDS) {
                return PreloadGate.YIELD_TO_PLAYBACK
            }
        }
        return PreloadGate.ALLOWED
    }

    /**
     * Upcoming indices after [currentIndex] in playback order, nearest first:
     * the following item(s) and, when looping, the start of the playlist.
     */
    fun upcomingIndices(size: Int, currentIndex: Int, loopPlaylist: Boolean): List<Int> {
        // Returns empty for size 0 or 1, or for an out-of-range index.
        if (size <= 1 || currentIndex !in 0 until size) return emptyList()
        val out = ArrayList<Int>(size - 1)
        for (i in (currentIndex + 1) until size) out.add(i)
        // For size 5 and current 2, looping gives [3, 4, 0, 1]; the current item is never
        // included.
        if (loopPlaylist) for (i in 0 until currentIndex) out.add(i)
        return out
    }
}
