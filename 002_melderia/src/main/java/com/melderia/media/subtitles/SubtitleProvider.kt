package com.melderia.media.subtitles

/** The subtitle services the search asks; [label] is what the lists show. */
enum class SubtitleProvider(val label: String) {
    OPENSUBTITLES("OpenSubtitles"),
    SUBDL("Subdl"),
}
