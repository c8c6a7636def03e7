package com.melderia.data

import kotlinx.serialization.Serializable

/**
 * Per-peer voice preferences — mute and volume.
 */
@Serializable
data class VoicePeerPrefs(
    val muted: Boolean = false,
    val volume: Float = 1f,
)
