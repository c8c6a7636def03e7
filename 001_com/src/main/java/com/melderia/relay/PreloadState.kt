package com.melderia.relay

/** Preload status. */
data class PreloadState(
    val activeFile: String? = null,
    val cachedCount: Int = 0,
    val cachedBytes: Long = 0,
    val pausedForPlayback: Boolean = false,
    val blockedByNetwork: Boolean = false,
)
