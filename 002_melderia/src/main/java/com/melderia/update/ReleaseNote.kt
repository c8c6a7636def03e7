package com.melderia.update

/**
 * Notes for one release, each item kept as its own string.
 */
data class ReleaseNote(
    val version: String,
    val date: String,
    val items: List<String>,
)
