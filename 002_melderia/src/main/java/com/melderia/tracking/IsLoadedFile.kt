/*
 * Builds a state predicate: this URL, file loaded, duration above zero.
 */
package com.melderia.tracking

import com.melderia.player.PlaybackState

internal fun isLoadedFile(fileUrl: String): suspend (PlaybackState) -> Boolean = { state ->
    state.url == fileUrl && state.fileLoaded && state.duration > 0
}
