package com.melderia.voice

/**
 * Snapshot of how a capture stream is actually configured.
 */
data class VoiceCaptureFormat(
    val sampleRate: Int,
    /** Interleaved channels (1=mono, 2+=multi). */
    val channels: Int,
    val pcm16: Boolean,
    val audioSource: String,
    val deviceLabel: String,
) {
    /** Bytes of one PCM16 frame of [VoicePcm.frameSamples] samples per channel. */
    val bytesPerFrame48k: Int get() = VoicePcm.frameSamples * channels * 2

    /**
     * Puts every constructor field on one line; bytesPerFrame48k is left out because it follows
     * from channels.
     */
    override fun toString(): String =
        "rate=$sampleRate ch=$channels pcm16=$pcm16 source=$audioSource device=$deviceLabel"
}
