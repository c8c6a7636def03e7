package com.melderia

import com.melderia.relay.PlaylistPreloader

internal class PlaylistPathCompleter(
    private val preloader: PlaylistPreloader,
) {
    /**
     * Delegates directly; the file name and size reach the preloader untouched.
     */
    operator fun invoke(fileName: String, sizeBytes: Long): String? = preloader.completePath(fileName, sizeBytes)
}
