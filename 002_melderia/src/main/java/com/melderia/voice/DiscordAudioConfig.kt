/*
 * Holds an immutable snapshot of voice settings: device ids, input and output volume percents,
 * per-participant volume percents keyed by string, mute and deafen flags, noise and echo
 * processing toggles, transmit mode, VAD threshold and capture format. Numeric defaults come from
 * DiscordSdkAudio constants. The transmit and hearing checks hand the flags to DiscordSdkAudio.
 */
package com.melderia.voice

/**
 * Discord-style Audio & Video settings model.
 *
 * Volumes are PERCENT values (input 0..100, output 0..200); the VAD threshold is in dBFS (-100..0).
 */
data class DiscordAudioConfig(
    val inputDeviceId: String = "",
    val outputDeviceId: String = "",
    val inputVolumePercent: Float = DiscordSdkAudio.UNITY_PERCENT,
    val outputVolumePercent: Float = DiscordSdkAudio.UNITY_PERCENT,
    val participantVolumePercent: Map<String, Float> = emptyMap(),
    val selfMuted: Boolean = false,
    val selfDeaf: Boolean = false,
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
    val aiNoiseSuppression: Boolean = true,
    val noiseCancellation: Boolean = false,
    val noiseCancellationEnabled: Boolean = false,
    val audioMode: DiscordAudioMode = DiscordAudioMode.VOICE_ACTIVITY,
    val transmitting: Boolean = false,
    val vadAutomatic: Boolean = true,
    val vadThresholdDb: Float = DiscordSdkAudio.VAD_THRESHOLD_DEFAULT_DB,
    val sampleRate: Int = DiscordSdkAudio.SAMPLE_RATE,
    val channels: Int = DiscordSdkAudio.CHANNELS,
    val frameMs: Int = DiscordSdkAudio.FRAME_MS,
    val bitrate: Int = DiscordSdkAudio.BITRATE
) {
    /**
     * This is true only when wantTransmit is set and neither flag is on, so deafening also
     * silences the mic: selfDeaf=true with wantTransmit=true gives false.
     */
    fun transmits(wantTransmit: Boolean): Boolean = DiscordSdkAudio.transmits(selfMuted, selfDeaf, wantTransmit)
    /**
     * Only selfDeaf controls hearing. selfMuted never does.
     */
    fun hearsOthers(): Boolean = DiscordSdkAudio.hearsOthers(selfDeaf)
}
