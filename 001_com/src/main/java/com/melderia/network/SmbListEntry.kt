package com.melderia.network

/** One listed item: its name, whether it is a directory, and its size. */
data class SmbListEntry(
    val name: String,
    val directory: Boolean,
    val size: Long,
)
