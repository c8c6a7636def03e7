package com.melderia.media.subtitles

/** A downloaded subtitle file: its name as the service gives it, its bytes and its language. */
class SubtitleDownload(
    val fileName: String,
    val content: ByteArray,
    val language: String?,
)
