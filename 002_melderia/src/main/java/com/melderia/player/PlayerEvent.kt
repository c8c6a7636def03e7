package com.melderia.player

/** Things that happen to the loaded file, in order. */
sealed interface PlayerEvent {
    /** [url] opened and its tracks and duration are known. */
    data class FileLoaded(val url: String) : PlayerEvent

    /** Playback of [url] reached the end of the file. */
    data class EndOfFile(val url: String?) : PlayerEvent

    /** [url] could not be opened or played; [message] says why. */
    data class LoadFailed(val url: String?, val message: String) : PlayerEvent
}
