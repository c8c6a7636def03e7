/*
 * Holds one block of 16-bit PCM samples, with concealed and accelerated flags; accelerated is
 * false unless given.
 */
package com.melderia.voice

data class JitterFrame(
    val pcm: ShortArray,
    val concealed: Boolean,
    val accelerated: Boolean = false,
)
