package com.melderia.update

/**
 * Notes for one release, each paragraph kept as its own string.
 */
data class ReleaseNote(
    val version: String,
    val date: String,
    val paragraphs: List<String>,
)
