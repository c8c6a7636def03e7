package com.melderia.voice

import com.melderia.syncplay.VoiceMediaParams

/**
 * A do-nothing [VoiceEngine] for contexts that must not touch a real audio device,
 * such as Compose previews and tests.
 *
 * Every setter is a silent no-op and every observable returns its "off" value
 * (`false`, empty set, `0f`). [hasMicPermission] returns `true` so Compose chrome is
 * never locked behind a permission gate.
 */
class NullVoiceEngine : VoiceEngine {
    /**
     * Stored but never invoked by this class, since no device exists to be lost.
     */
    override var onDeviceLost: ((Boolean) -> Unit)? = null
    /**
     * Always returns false, so a connect attempt never succeeds here.
     */
    override suspend fun connect(params: VoiceMediaParams): Boolean = false
    override fun disconnect() = Unit
    /**
     * NONE reports that no capture path exists.
     */
    override suspend fun detectCapture(): VoiceCaptureKind = VoiceCaptureKind.NONE
    override fun setTransmitting(on: Boolean) = Unit
    override fun hasMicPermission(): Boolean = true
    override fun onMicPermissionGranted() = Unit
    override fun setSelfMuted(muted: Boolean) = Unit
    override fun setInputGain(gain: Float) = Unit
    override fun setOutputGain(gain: Float) = Unit
    override fun setNoiseSuppression(on: Boolean) = Unit
    override fun setPeerMuted(participantId: String, muted: Boolean) = Unit
    override fun setPeerVolume(participantId: String, volume: Float) = Unit
    override fun setInputDeviceId(id: String?) = Unit
    override fun setOutputDeviceId(id: String?) = Unit

    override fun playSound(kind: VoiceSound, volume: Float) = Unit

    /**
     * Silent meter: zero level, no audible peers and no detected speech.
     */
    override fun captureLevel(): Float = 0f
    override fun audibleParticipantIds(): Set<String> = emptySet()
    override fun capturingSpeech(): Boolean = false
}
