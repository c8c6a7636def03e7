package com.melderia.voice

import com.melderia.syncplay.VoiceMediaParams

/**
 * The real-time voice transport. Swappable so the room/UI logic in
 * [VoiceController] stays independent of the engine in use.
 */
interface VoiceEngine {
    /** Voice capture technology available in this build. */
    suspend fun detectCapture(): VoiceCaptureKind

    /**
     * Joins the voice session described by [params].
     * Returns false when media cannot start.
     */
    suspend fun connect(params: VoiceMediaParams): Boolean

    /**
     * No default body, so every engine must implement it; not suspending, so it can be called
     * outside a coroutine.
     */
    fun disconnect()

    /** Momentary push-to-talk. */
    fun setTransmitting(on: Boolean)

    /** True when the engine may capture the microphone. Default true. */
    fun hasMicPermission(): Boolean = true

    /** Called after the user grants microphone permission. Default no-op. */
    fun onMicPermissionGranted() {}

    /**
     * Abstract, unlike setSelfDeaf, so every engine must implement local muting.
     */
    fun setSelfMuted(muted: Boolean)

    /** Mutes incoming room audio. Default no-op. */
    fun setSelfDeaf(deaf: Boolean) {}

    /** Voice-activity mode: open the mic on detected speech. Default no-op. */
    fun setVoiceActivityMode(activity: Boolean) {}

    /**
     * The interface sets no range for gain; each engine decides how values are interpreted.
     */
    fun setInputGain(gain: Float)

    /**
     * As with input gain, no range is enforced here.
     */
    fun setOutputGain(gain: Float)

    // ---- processing & quality --------------------------------------------
    // Defaults are no-ops so only engines that can honor a setting need
    // override it.

    fun setNoiseSuppression(on: Boolean) {}

    /**
     * Default no-op: an engine that cannot apply this ignores the call, so callers cannot tell
     * whether it took effect.
     */
    fun setEchoCancellation(on: Boolean) {}

    /**
     * Same silent no-op default as echo cancellation unless an engine overrides it.
     */
    fun setAutoGainControl(on: Boolean) {}

    /** AI noise suppression. Default no-op. */
    fun setAiNoiseSuppression(on: Boolean) {}

    /** Target encode bitrate in bits/sec. */
    fun setPreferredBitrate(bitrateBps: Int) {}

    /** Stereo output preference. */
    fun setPreferredStereo(stereo: Boolean) {}

    /** Engine-reported quality notice, null when none. */
    fun statusNotice(): String? = null

    /**
     * Per-participant controls have no default, so every engine must implement both.
     */
    fun setPeerMuted(participantId: String, muted: Boolean)

    fun setPeerVolume(participantId: String, volume: Float)

    // ---- devices ---------------------------------------------------------

    /** Available microphone devices. */
    fun listInputDevices(): List<VoiceAudioDevice> = listOf(
        VoiceAudioDevice("", "System default", true)
    )

    /** Available output devices. */
    fun listOutputDevices(): List<VoiceAudioDevice> = listOf(
        VoiceAudioDevice("", "System default", true)
    )

    /** Preferred microphone. */
    fun setInputDeviceId(id: String?)

    /** Preferred output. */
    fun setOutputDeviceId(id: String?)

    /**
     * Invoked when the engine loses the preferred output device.
     * Default: no callback is kept.
     */
    var onDeviceLost: ((Boolean) -> Unit)?
        get() = null
        set(value) {}

    /** Plays a feedback cue locally at [volume]. */
    fun playSound(kind: VoiceSound, volume: Float)

    // ---- analysis --------------------------------------------------------

    /** Instant capture level for the mic meter. */
    fun captureLevel(): Float = 0f

    /** Room participant ids currently audible. */
    fun audibleParticipantIds(): Set<String> = emptySet()

    /** True while the engine's capture is transmitting speech. */
    fun capturingSpeech(): Boolean = false

    // ---- microphone self-test --------------------------------------------

    /** Start/stop a local microphone test. */
    fun setMicTest(active: Boolean) {}

    /** True while the microphone test is running. */
    fun isMicTestActive(): Boolean = false

    /** Live microphone-test level. */
    fun micTestLevel(): Float = 0f
}
