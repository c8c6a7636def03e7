/*
 * Pairs an audio device id with a label; as a data class, both strings decide equality.
 */
package com.melderia.voice

data class JvmAudioDevice(
    val id: String,
    val label: String,
)
