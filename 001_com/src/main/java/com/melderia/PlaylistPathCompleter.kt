package com.melderia

import com.melderia.relay.PlaylistPreloader

internal class PlaylistPathCompleter(
    private val preloader: PlaylistPreloader,
) {
    /**
     * Delegates directly; path and timestamp reach the preloader untouched.
     */
    operator fun invoke(path: String, sizeBytes: Long): String? = preloader.completePath(path, sizeBytes)
}
