package com.melderia.voice

/**
 * Pure-data snapshot of an audio device the voice UI can route through.
 *
 * An empty [id] stands for the system default.
 */
data class VoiceAudioDevice(
    /** Device identifier, or empty for the system default. */
    val id: String,
    /** Human-readable label suitable for a UI row. */
    val label: String,
    /** Defaults to true when [id] is empty. */
    val isDefault: Boolean = id.isEmpty(),
)
