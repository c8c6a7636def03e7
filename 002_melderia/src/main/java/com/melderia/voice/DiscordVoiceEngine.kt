/*
 * Tracks a voice session's local state and does no audio work itself: connection and capture
 * flags, microphone and test levels, the set of speaking participants, per-peer mutes, and a
 * DiscordAudioConfig snapshot that is only ever replaced whole, under a lock. Setters change flags
 * or the config. onUserSpeaking and onLocalSpeaking feed in speech events. captureLevel,
 * capturingSpeech and audibleParticipantIds combine all of this state on every read. connect first
 * runs disconnect, so each session starts from cleared flags but keeps audio preferences. Sounds
 * go only to the optional delegate.
 */
package com.melderia.voice

import com.melderia.syncplay.VoiceMediaParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Голосовой движок Discord: хранит состояние сессии, мьюты, говорящих участников и
 * [DiscordAudioConfig].
 *
 * [appId] берём из [VoiceMediaParams.appId], иначе — [DEFAULT_DISCORD_APP_ID].
 */
class DiscordVoiceEngine(
    private val externalScope: CoroutineScope? = null,
    private val playSoundDelegate: ((VoiceSound, Float) -> Unit)? = null,
) : VoiceEngine {

    /** Application id Discord по умолчанию. */
    companion object {
        const val DEFAULT_DISCORD_APP_ID = "YOUR_DISCORD_APP_ID"
    }

    /**
     * Without an external scope, a private one is built on a SupervisorJob, so one failing child
     * does not cancel the others.
     */
    private val scope: CoroutineScope =
        externalScope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override var onDeviceLost: ((Boolean) -> Unit)? = null

    /**
     * Each flag is atomic so it can be read from any thread without the config lock; selfDeaf
     * lives only in config.
     */
    private val connected = AtomicBoolean(false)
    private val transmitting = AtomicBoolean(false)
    private val selfMuted = AtomicBoolean(false)
    private val localSpeaking = AtomicBoolean(false)
    private val micTesting = AtomicBoolean(false)
    private val micLevel = AtomicReference(0f)
    private val testLevel = AtomicReference(0f)

    private val activeSpeakers = AtomicReference<Set<String>>(emptySet())

    private val peerMutes = ConcurrentHashMap<String, Boolean>()

    /**
     * Readers take the snapshot without locking; writers go through update, so a write is never
     * lost to a concurrent read-modify-write.
     */
    @Volatile
    private var config = DiscordAudioConfig()

    /** Параметры текущей сессии (app/lobby id). */
    private var currentParams: VoiceMediaParams? = null

    // ── публичный read-only доступ ──
    val isConnected: Boolean get() = connected.get()

    /** App id для Discord SDK (fallback на [DEFAULT_DISCORD_APP_ID]). */
    val appId: String
        get() = currentParams?.appId?.takeIf { it.isNotBlank() } ?: DEFAULT_DISCORD_APP_ID

    /** Lobby/session id голосовой сессии. */
    val lobbyId: String
        get() = currentParams?.lobbyId ?: ""

    /**
     * Amplitudes are derived on every call from the stored percentages, so they always match the
     * latest config.
     */
    fun audioConfig(): DiscordAudioConfig = config
    fun inputAmplitude(): Float = DiscordSdkAudio.amplitudeFromPercent(config.inputVolumePercent)
    fun outputAmplitude(): Float = DiscordSdkAudio.amplitudeFromPercent(config.outputVolumePercent)
    fun peerAmplitude(participantId: String): Float = DiscordSdkAudio.amplitudeFromPercent(
        config.participantVolumePercent[participantId] ?: DiscordSdkAudio.UNITY_PERCENT
    )

    override suspend fun detectCapture(): VoiceCaptureKind = VoiceCaptureKind.OPEN

    override suspend fun connect(params: VoiceMediaParams): Boolean {
        // The config is captured before disconnect so that devices, volumes and modes carry into
        // the new session; only the mute, deaf and transmit flags are reset.
        val kept = config
        // This must run before currentParams is assigned, because disconnect sets currentParams to
        // null.
        disconnect()
        this.currentParams = params
        synchronized(configLock) {
            config = kept.copy(selfMuted = false, selfDeaf = false, transmitting = false)
        }
        // пустой appId → id по умолчанию
        val effectiveAppId = params.appId.ifBlank { DEFAULT_DISCORD_APP_ID }
        if (effectiveAppId.isBlank()) return false
        connected.set(true)
        playSound(VoiceSound.JOIN, 0.8f)
        return true
    }

    override fun disconnect() {
        // getAndSet makes the LEAVE sound play only when a session was actually open, and only
        // once for repeated calls.
        if (connected.getAndSet(false)) playSound(VoiceSound.LEAVE, 0.8f)
        transmitting.set(false)
        selfMuted.set(false)
        localSpeaking.set(false)
        micTesting.set(false)
        micLevel.set(0f)
        testLevel.set(0f)
        activeSpeakers.set(emptySet())
        currentParams = null
        // Only the session flags are cleared; every other audio preference is kept.
        update { it.copy(selfMuted = false, selfDeaf = false, transmitting = false) }
    }

    override fun setTransmitting(on: Boolean) {
        val effective = config.transmits(on)
        // The previous value is needed so that the MIC_ON and MIC_OFF sounds play only on a real
        // change, not on repeated calls with the same value.
        val was = transmitting.getAndSet(effective)
        // The config records transmitting as true only in PUSH_TO_TALK mode; in voice-activity
        // mode it stays false even while the atomic flag is true.
        update { it.copy(transmitting = it.audioMode == DiscordAudioMode.PUSH_TO_TALK && effective) }
        if (was != effective) {
            playSound(if (effective) VoiceSound.MIC_ON else VoiceSound.MIC_OFF, 0.7f)
            if (!effective) {
                localSpeaking.set(false)
                micLevel.set(0f)
            }
        }
    }

    /**
     * Unmuting does not restore transmitting; the caller has to call setTransmitting again.
     */
    override fun setSelfMuted(muted: Boolean) {
        selfMuted.set(muted)
        update { it.copy(selfMuted = muted) }
        if (muted) {
            transmitting.set(false)
            localSpeaking.set(false)
            micLevel.set(0f)
            update { it.copy(transmitting = false) }
        }
    }

    /**
     * Undeafening likewise leaves transmitting off.
     */
    override fun setSelfDeaf(deaf: Boolean) {
        update { it.copy(selfDeaf = deaf) }
        if (deaf) {
            transmitting.set(false)
            localSpeaking.set(false)
            micLevel.set(0f)
            update { it.copy(transmitting = false) }
        }
    }

    override fun setVoiceActivityMode(activity: Boolean) {
        update { it.copy(audioMode = if (activity) DiscordAudioMode.VOICE_ACTIVITY else DiscordAudioMode.PUSH_TO_TALK) }
    }

    override fun setInputGain(gain: Float) {
        update { it.copy(inputVolumePercent = DiscordSdkAudio.inputVolumePercent(gain)) }
    }

    override fun setOutputGain(gain: Float) {
        update { it.copy(outputVolumePercent = DiscordSdkAudio.outputVolumePercent(gain)) }
    }

    /**
     * Each of these setters replaces one field through update, so concurrent setters do not
     * overwrite each other's changes.
     */
    override fun setNoiseSuppression(on: Boolean) = update { it.copy(noiseSuppression = on) }
    override fun setEchoCancellation(on: Boolean) = update { it.copy(echoCancellation = on) }
    override fun setAutoGainControl(on: Boolean) = update { it.copy(autoGainControl = on) }
    override fun setAiNoiseSuppression(on: Boolean) = update { it.copy(aiNoiseSuppression = on) }
    /**
     * Out-of-range requests are clamped rather than rejected; a value below MIN_BITRATE is stored
     * as MIN_BITRATE.
     */
    override fun setPreferredBitrate(bitrateBps: Int) =
        update { it.copy(bitrate = bitrateBps.coerceIn(DiscordSdkAudio.MIN_BITRATE, DiscordSdkAudio.MAX_BITRATE)) }
    override fun setPreferredStereo(stereo: Boolean) =
        update { it.copy(channels = if (stereo) DiscordSdkAudio.STEREO_CHANNELS else DiscordSdkAudio.CHANNELS) }

    fun setNoiseCancellation(on: Boolean) =
        update { it.copy(noiseCancellation = false, noiseCancellationEnabled = on) }

    /**
     * In automatic mode the supplied threshold is ignored and the default is stored. Otherwise the
     * value is clamped to the min..max range before storing.
     */
    fun setVadThreshold(automatic: Boolean, thresholdDb: Float = DiscordSdkAudio.VAD_THRESHOLD_DEFAULT_DB) =
        update {
            val clamped = thresholdDb.coerceIn(DiscordSdkAudio.VAD_THRESHOLD_MIN_DB, DiscordSdkAudio.VAD_THRESHOLD_MAX_DB)
            it.copy(
                vadAutomatic = automatic,
                vadThresholdDb = if (automatic) DiscordSdkAudio.VAD_THRESHOLD_DEFAULT_DB else clamped,
            )
        }

    override fun setPeerMuted(participantId: String, muted: Boolean) {
        // A false entry is kept in the map; only a stored true hides the peer in
        // audibleParticipantIds.
        peerMutes[participantId] = muted
    }

    override fun setPeerVolume(participantId: String, volume: Float) {
        // Peer volume uses the same gain-to-percent conversion as output gain. Adding the pair to
        // the map replaces any earlier entry for that id.
        val percent = DiscordSdkAudio.outputVolumePercent(volume)
        update { cfg ->
            cfg.copy(participantVolumePercent = cfg.participantVolumePercent + (participantId to percent))
        }
    }

    override fun setInputDeviceId(id: String?) =
        update { it.copy(inputDeviceId = id.orEmpty()) }

    override fun setOutputDeviceId(id: String?) =
        update { it.copy(outputDeviceId = id.orEmpty()) }

    override fun playSound(kind: VoiceSound, volume: Float) {
        playSoundDelegate?.invoke(kind, volume)
    }

    // ── уровни и говорящие участники ──

    override fun captureLevel(): Float =
        if (transmitting.get() && !selfMuted.get() && !config.selfDeaf) micLevel.get() else 0f

    /**
     * If deafened, nobody is audible. Otherwise speakers are dropped if they are muted or their
     * volume percent is 0; a peer with no entry counts as UNITY_PERCENT.
     */
    override fun audibleParticipantIds(): Set<String> {
        if (!connected.get() || config.selfDeaf) return emptySet()
        val speaking = activeSpeakers.get()
        if (speaking.isEmpty()) return emptySet()
        return speaking.filter { id ->
            peerMutes[id] != true &&
                (config.participantVolumePercent[id] ?: DiscordSdkAudio.UNITY_PERCENT) > 0f
        }.toSet()
    }

    /**
     * An active mic test always reports no speech, so test input is never treated as real capture.
     */
    override fun capturingSpeech(): Boolean =
        !micTesting.get() && transmitting.get() && !selfMuted.get() && !config.selfDeaf &&
            localSpeaking.get()

    override fun setMicTest(active: Boolean) {
        micTesting.set(active)
        // Turning the test off zeroes its level; turning it on leaves the level at 0 until
        // onLocalSpeaking reports input.
        if (!active) testLevel.set(0f)
    }

    override fun isMicTestActive(): Boolean = micTesting.get()
    override fun micTestLevel(): Float = if (micTesting.get()) testLevel.get() else 0f
    override fun hasMicPermission(): Boolean = super.hasMicPermission()
    override fun onMicPermissionGranted() = super.onMicPermissionGranted()
    override fun statusNotice(): String? = super.statusNotice()
    override fun listInputDevices(): List<VoiceAudioDevice> = super.listInputDevices()
    override fun listOutputDevices(): List<VoiceAudioDevice> = super.listOutputDevices()

    /** Обновляет набор говорящих участников. */
    fun onUserSpeaking(userId: String, speaking: Boolean) {
        // The set is replaced by a new set in one atomic step, and set semantics make duplicate
        // speaking events harmless.
        activeSpeakers.updateAndGet { current ->
            if (speaking) current + userId else current - userId
        }
    }

    /**
     * During a mic test, input goes only to testLevel and never marks local speech. Example: level
     * 0.5 with an input amplitude of 3 gives 1.5, which is clamped to 1.
     */
    fun onLocalSpeaking(speaking: Boolean, level: Float = if (speaking) 0.5f else 0f) {
        if (micTesting.get()) {
            localSpeaking.set(false)
            testLevel.set(if (speaking) (level * inputAmplitude()).coerceIn(0f, 1f) else 0f)
            return
        }
        // Speech counts only while transmitting, unmuted and undeafened; otherwise both the
        // speaking flag and micLevel drop to 0.
        val capturing = speaking && transmitting.get() && !selfMuted.get() && !config.selfDeaf
        localSpeaking.set(capturing)
        micLevel.set(if (capturing) (level * inputAmplitude()).coerceIn(0f, 1f) else 0f)
    }

    private fun update(block: (DiscordAudioConfig) -> DiscordAudioConfig) {
        synchronized(configLock) { config = block(config) }
    }

    /**
     * Declared last but used only from methods, never during construction, so it is initialised
     * before its first use.
     */
    private val configLock = Any()
}
