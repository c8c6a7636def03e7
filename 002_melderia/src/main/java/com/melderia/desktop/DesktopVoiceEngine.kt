/*
 * Implements the desktop voice engine by pairing one VoiceMediaSession, which handles network
 * media and mixing, with local audio I/O. A capture thread reads the microphone through WASAPI or
 * Java Sound, runs each frame through processCapture (WebRTC APM, then DeepFilterNet), and hands
 * it to the session. A coroutine mix pump polls mixed PCM from the session, feeds it to the echo
 * canceller as far-end reference, and writes it to WASAPI render or a Java Sound line. For lobbies
 * flagged isDiscordLobby, most control calls are also forwarded to discordEngine, and gains are
 * translated through it. The desired* fields outlive sessions, rebuildProcessingChain turns them
 * into the active chain under processingLock, and capture starts only through syncCapture.
 */
package com.melderia.desktop

import com.melderia.syncplay.VoiceMediaParams
import com.melderia.voice.DeepFilterNetProcessor
import com.melderia.voice.DesktopWebRtcApm
import com.melderia.voice.DiscordAudioConfig
import com.melderia.voice.DiscordVoiceEngine
import com.melderia.voice.JvmVoiceDevices
import com.melderia.voice.StreamingResampler
import com.melderia.voice.VoiceAudioDevice
import com.melderia.voice.VoiceCaptureKind
import com.melderia.voice.VoiceChainPlatform
import com.melderia.voice.VoiceEngine
import com.melderia.voice.VoiceMediaSession
import com.melderia.voice.VoicePcm
import com.melderia.voice.VoiceProcessingChain
import com.melderia.voice.VoiceSound
import com.melderia.voice.participantSenderId
import com.melderia.voice.senderParticipantId

import java.io.BufferedInputStream
import java.util.concurrent.atomic.AtomicReference

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine

import kotlin.concurrent.thread
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Holds at most one session in an AtomicReference, and the pump, capture and watch loops stop once
 * the stored session is no longer, by identity, the one they were started with.
 */
class DesktopVoiceEngine : VoiceEngine {
    /**
     * SupervisorJob keeps a failed child, such as the mix pump or device watch, from cancelling
     * its siblings or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var clip: Clip? = null
    /**
     * Swapped atomically so disconnect can take the session out exactly once while background
     * loops read it concurrently.
     */
    private val session = AtomicReference<VoiceMediaSession?>(null)
    private val discordEngine = DiscordVoiceEngine(scope)
    /**
     * Volatile because the capture thread and device watch read it outside the caller's thread.
     */
    @Volatile private var activeDiscord = false
    /**
     * The capture thread owns the line it opens, but stopCapture closes it from outside so a
     * blocked read returns.
     */
    private var captureThread: Thread? = null
    private var captureLine: TargetDataLine? = null
    private var playbackLine: SourceDataLine? = null
    /**
     * The WASAPI render is opened lazily inside the mix pump and closed in closePlaybackLine, both
     * while holding the engine's monitor.
     */
    private var wasapiRender: WasapiRender? = null
    private var wasapiCapture: WasapiCapture? = null
    /** True when remote audio uses WASAPI shared render. */
    @Volatile private var preferWasapiPlayback = false
    /**
     * Set when the pump fails to open WASAPI render, so it does not retry on every loop iteration;
     * openPlayback resets it.
     */
    @Volatile private var wasapiPlaybackFailed = false
    /**
     * Null means the system default; the setters turn an empty id into null before storing it.
     */
    private var routedInputId: String? = null
    private var routedOutputId: String? = null
    private var playbackJob: Job? = null
    private var deviceWatchJob: Job? = null
    /**
     * Default of 960 samples, which is 20 ms at 48 kHz; it is replaced by the session's frame size
     * on connect and on standalone mic test, and it sizes Java Sound playback lines.
     */
    private var frameSamples = 960
    /**
     * These desired values persist across connect and disconnect and are reapplied to each new
     * session and processing chain.
     */
    @Volatile private var inputGain = 1f
    @Volatile private var outputGain = 1f
    @Volatile private var desiredNs = true
    @Volatile private var desiredAec = true
    @Volatile private var desiredAgc = true
    @Volatile private var desiredAiNs = true
    @Volatile private var desiredBitrateBps = 128000
    @Volatile private var desiredStereo = false
    /**
     * Guards creation and teardown of webRtcApm, deepFilter and the failure reason; processCapture
     * and feedReverse read those fields without it.
     */
    private val processingLock = Any()
    private var webRtcApm: DesktopWebRtcApm? = null
    private var deepFilter: DeepFilterNetProcessor? = null
    /**
     * Once set, ensureDeepFilterNetLocked stops trying to load. It is cleared by closeProcessors,
     * or by setAiNoiseSuppression(true) in Discord mode while no processor exists.
     */
    @Volatile private var deepFilterLoadFailedReason: String? = null
    /**
     * Chain shown before any session exists, built with the builder's defaults for everything not
     * passed.
     */
    @Volatile private var activeProcessingChain: VoiceProcessingChain =
        VoiceProcessingChain.build(
            platform = VoiceChainPlatform.DESKTOP,
            discordLobby = true,
            aiNoiseSuppression = true,
        )

    /**
     * Called with true when the input device was lost and false for output, after the routed id
     * has already been reset to the default.
     */
    override var onDeviceLost: ((Boolean) -> Unit)? = null

    fun activeProcessingChain(): VoiceProcessingChain = activeProcessingChain

    override fun statusNotice(): String? = activeProcessingChain.fallbackNotice

    /**
     * Reports OPEN when any listed input has a non-empty id. Otherwise it probes by opening the
     * default capture line and closing it at once, and a null line or an exception gives NONE.
     */
    override suspend fun detectCapture(): VoiceCaptureKind {
        val hasInputs = JvmVoiceDevices.listInputs().any { it.id.isNotEmpty() }
        if (!hasInputs) {
            val opened = runCatching { JvmVoiceDevices.openCapture(null, 960)?.also { it.close() } != null }.getOrDefault(false)
            if (!opened) return VoiceCaptureKind.NONE
        }
        return VoiceCaptureKind.OPEN
    }

    /**
     * Always tears down any previous session first. The Discord engine must connect before the
     * media session, and a failed media session undoes the Discord connection.
     */
    override suspend fun connect(params: VoiceMediaParams): Boolean {
        disconnect()
        if (params.isDiscordLobby) {
            if (!discordEngine.connect(params)) return false
            activeDiscord = true
        } else {
            activeDiscord = false
        }
        val mediaSession = VoiceMediaSession(scope)
        val connected = mediaSession.connect(params)
        if (!connected) {
            if (activeDiscord) {
                discordEngine.disconnect()
                activeDiscord = false
            }
            return false
        }
        session.set(mediaSession)
        // Taken from the session before the chain rebuild and openPlayback, which depend on it.
        frameSamples = mediaSession.frameSamples
        // Rebuilt after session.set so the lobby decision sees inSession = true and may load
        // DeepFilterNet.
        val chain = rebuildProcessingChain(logChain = true)
        mediaSession.setNoiseSuppression(chain.spectralNsEnabled)
        mediaSession.setAgcStageActive(chain.webrtcAgcEnabled)
        mediaSession.preferredBitrate = desiredBitrateBps
        mediaSession.setPreferredStereo(desiredStereo)
        if (activeDiscord) {
            discordEngine.setPreferredBitrate(desiredBitrateBps)
            discordEngine.setPreferredStereo(desiredStereo)
        }
        // In Discord mode the session gain is clamped, so 3.0 becomes 2.0. Output uses
        // discordEngine.outputAmplitude() instead of the raw gain value.
        mediaSession.setInputGain(if (activeDiscord) inputGain.coerceIn(0f, 2f) else inputGain)
        mediaSession.setOutputGain(if (activeDiscord) discordEngine.outputAmplitude() else outputGain)
        if (activeDiscord && discordEngine.audioConfig().selfDeaf) {
            mediaSession.setSelfDeaf(true)
        }
        // Playback opens before the pump starts so the pump finds a line. Capture is not started
        // here; it starts once setTransmitting or setMicTest calls syncCapture.
        openPlayback()
        startMixPump(mediaSession)
        startDeviceWatch()
        return true
    }

    /**
     * Stops the watch and pump before dropping the session, then stops capture and closes lines
     * and processors. Each step tolerates null fields, so the method also runs when nothing is
     * connected.
     */
    override fun disconnect() {
        if (activeDiscord) {
            discordEngine.disconnect()
            activeDiscord = false
        }
        deviceWatchJob?.cancel()
        deviceWatchJob = null
        playbackJob?.cancel()
        playbackJob = null
        session.getAndSet(null)?.disconnect()
        stopCapture()
        closePlaybackLine()
        closeProcessors()
        runCatching { clip?.close() }
        clip = null
    }

    /**
     * After updating transmit state, syncCapture starts or stops the capture thread to match the
     * session's shouldCaptureAudio.
     */
    override fun setTransmitting(on: Boolean) {
        if (activeDiscord) discordEngine.setTransmitting(on)
        val active = session.get()
        active?.setTransmitting(on)
        syncCapture(active)
    }

    /**
     * Capture is resynced only when muting; unmuting leaves capture to a later syncCapture call,
     * such as from setTransmitting.
     */
    override fun setSelfMuted(muted: Boolean) {
        if (activeDiscord) discordEngine.setSelfMuted(muted)
        val active = session.get()
        active?.setSelfMuted(muted)
        if (muted) syncCapture(active)
    }

    /**
     * Has no effect outside a Discord lobby, and otherwise syncs capture because deafening can
     * change whether the session wants audio.
     */
    override fun setSelfDeaf(deaf: Boolean) {
        if (!activeDiscord) return
        discordEngine.setSelfDeaf(deaf)
        val active = session.get() ?: return
        active.setSelfDeaf(deaf)
        syncCapture(active)
    }

    override fun setVoiceActivityMode(activity: Boolean) {
        if (activeDiscord) discordEngine.setVoiceActivityMode(activity)
    }

    internal fun discordAudioConfig(): DiscordAudioConfig = discordEngine.audioConfig()

    /**
     * Prefers the session's level and falls back to the Discord engine only when the session
     * reports exactly zero or no session exists.
     */
    override fun captureLevel(): Float {
        val amp = session.get()?.captureLevel ?: 0f
        if (amp > 0f) return amp
        return if (activeDiscord) discordEngine.captureLevel() else 0f
    }

    /**
     * Session sender ids are mapped back to participant ids so they can be merged with the Discord
     * engine's participant ids.
     */
    override fun audibleParticipantIds(): Set<String> {
        val sessionSenders = session.get()?.audibleSenderIds()?.map { senderParticipantId(it) }?.toSet() ?: emptySet()
        val discordSenders = if (activeDiscord) discordEngine.audibleParticipantIds() else emptySet()
        return sessionSenders + discordSenders
    }

    override fun capturingSpeech(): Boolean {
        val active = session.get()
        if (active?.capturingSpeech() == true) return true
        if (activeDiscord && discordEngine.capturingSpeech()) return true
        return false
    }

    /**
     * Three cases: enabling on an existing session, enabling with no session (which creates a
     * standalone loopback session), and disabling, which tears down a standalone session entirely.
     */
    override fun setMicTest(active: Boolean) {
        if (activeDiscord) {
            discordEngine.setMicTest(active)
        }
        if (active) {
            val existing = session.get()
            if (existing != null) {
                existing.setMicTest(true)
                // Mic test changes the chain because rebuildProcessingChain disables echo
                // cancellation while a test is active.
                val chain = rebuildProcessingChain(logChain = false)
                existing.setAgcStageActive(chain.webrtcAgcEnabled)
                syncCapture(existing)
                return
            }
            // The standalone session receives the raw input and output gains, without the Discord
            // clamping used in connect.
            val mediaSession = VoiceMediaSession(scope)
            mediaSession.startStandaloneMicTest()
            mediaSession.setInputGain(inputGain)
            mediaSession.setOutputGain(outputGain)
            session.set(mediaSession)
            frameSamples = mediaSession.frameSamples
            val chain = rebuildProcessingChain(logChain = false)
            mediaSession.setAgcStageActive(chain.webrtcAgcEnabled)
            openPlayback()
            startMixPump(mediaSession)
            startDeviceWatch()
            syncCapture(mediaSession)
        } else {
            val active = session.get() ?: return
            if (active.isStandaloneLoopback) {
                // A loopback-only session has nothing else to keep alive, so the full disconnect
                // path runs.
                disconnect()
                return
            }
            active.setMicTest(false)
            val chain = rebuildProcessingChain(logChain = false)
            active.setAgcStageActive(chain.webrtcAgcEnabled)
            syncCapture(active)
        }
    }

    override fun isMicTestActive(): Boolean =
        session.get()?.isMicTestActive == true || (activeDiscord && discordEngine.isMicTestActive())

    override fun micTestLevel(): Float {
        val active = session.get()
        if (active?.isMicTestActive == true) return active.micTestLevel
        return if (activeDiscord) discordEngine.micTestLevel() else 0f
    }

    /**
     * Stops capture when the given session is null or no longer current. Otherwise it starts a
     * thread only if none is alive, so repeated calls do not spawn duplicates.
     */
    private fun syncCapture(mediaSession: VoiceMediaSession?) {
        if (mediaSession == null || session.get() !== mediaSession) {
            stopCapture()
            return
        }
        if (mediaSession.shouldCaptureAudio()) {
            if (captureThread?.isAlive != true) {
                startCapture(mediaSession)
            }
        } else {
            stopCapture()
        }
    }

    /**
     * Clears the field before interrupting so a concurrent syncCapture sees no live thread.
     * Closing the line unblocks a pending read, and the join waits at most 750 ms.
     */
    private fun stopCapture() {
        val thread = captureThread
        captureThread = null
        thread?.interrupt()
        closeCaptureLine()
        if (thread != null && thread.isAlive) {
            runCatching { thread.join(750) }
        }
    }

    /**
     * Mirrors connect: in Discord mode the session gets the gain clamped to 0..2 while
     * discordEngine receives the unclamped value.
     */
    override fun setInputGain(gain: Float) {
        inputGain = gain
        if (activeDiscord) {
            discordEngine.setInputGain(gain)
            session.get()?.setInputGain(gain.coerceIn(0f, 2f))
        } else {
            session.get()?.setInputGain(gain)
        }
    }

    /**
     * In Discord mode the session's output gain is discordEngine's derived amplitude, read after
     * discordEngine has taken the new gain.
     */
    override fun setOutputGain(gain: Float) {
        outputGain = gain
        if (activeDiscord) {
            discordEngine.setOutputGain(gain)
            session.get()?.setOutputGain(discordEngine.outputAmplitude())
        } else {
            session.get()?.setOutputGain(gain)
        }
    }

    /**
     * Each processing toggle stores the desired flag, forwards it to discordEngine, rebuilds the
     * chain, and pushes the resulting AGC stage flag to the session.
     */
    override fun setNoiseSuppression(on: Boolean) {
        desiredNs = on
        discordEngine.setNoiseSuppression(on)
        val chain = rebuildProcessingChain(logChain = false)
        session.get()?.setAgcStageActive(chain.webrtcAgcEnabled)
    }

    override fun setEchoCancellation(on: Boolean) {
        desiredAec = on
        discordEngine.setEchoCancellation(on)
        val chain = rebuildProcessingChain(logChain = false)
        session.get()?.setAgcStageActive(chain.webrtcAgcEnabled)
    }

    override fun setAutoGainControl(on: Boolean) {
        desiredAgc = on
        discordEngine.setAutoGainControl(on)
        val chain = rebuildProcessingChain(logChain = false)
        session.get()?.setAgcStageActive(chain.webrtcAgcEnabled)
    }

    override fun setAiNoiseSuppression(on: Boolean) {
        desiredAiNs = on
        discordEngine.setAiNoiseSuppression(on)
        // When AI suppression is turned on in a Discord lobby, a recorded failure is cleared if no
        // processor is loaded, so the next load attempt can run.
        if (on && activeDiscord) {
            synchronized(processingLock) {
                if (deepFilter == null) deepFilterLoadFailedReason = null
                if (session.get() != null) ensureDeepFilterNetLocked()
            }
        }
        val chain = rebuildProcessingChain(logChain = false)
        session.get()?.setAgcStageActive(chain.webrtcAgcEnabled)
    }

    override fun setPreferredBitrate(bitrateBps: Int) {
        // Clamped into 24–128 kbps, for example 200000 becomes 128000 and 16000 becomes 24000.
        val bps = bitrateBps.coerceIn(24000, 128000)
        desiredBitrateBps = bps
        discordEngine.setPreferredBitrate(bps)
        session.get()?.preferredBitrate = bps
    }

    /**
     * Only when the session's channel count actually changes are playback, the mix pump and
     * capture rebuilt, since line formats and buffer sizes depend on the channel count.
     */
    override fun setPreferredStereo(stereo: Boolean) {
        desiredStereo = stereo
        discordEngine.setPreferredStereo(stereo)
        val active = session.get() ?: return
        val channelsBefore = active.activeChannels
        active.setPreferredStereo(stereo)
        if (active.activeChannels != channelsBefore) {
            openPlayback()
            playbackJob?.cancel()
            startMixPump(active)
            stopCapture()
            syncCapture(active)
        }
    }

    /**
     * Caller must hold processingLock. It returns an available processor, or null when a load
     * failure is recorded or the new instance is unavailable.
     */
    private fun ensureDeepFilterNetLocked(): DeepFilterNetProcessor? {
        val current = deepFilter
        if (current != null && current.isAvailable) return current
        if (deepFilterLoadFailedReason != null) return null
        val loaded = DeepFilterNetProcessor(
            onFallback = { reason ->
                deepFilterLoadFailedReason = reason
                rebuildProcessingChain(logChain = true)
            },
        )
        if (!loaded.isAvailable) {
            // An unusable instance is closed right away, and its reason is kept so later calls
            // return null without loading again.
            deepFilterLoadFailedReason = loaded.failureReason ?: "DeepFilterNet3 model or runtime unavailable"
            loaded.close()
            return null
        }
        deepFilter = loaded
        return loaded
    }

    /**
     * Reuses an available instance or creates one from the desired flags. APM noise suppression is
     * requested only when AI suppression is not desired, and an unavailable instance is closed and
     * dropped.
     */
    private fun ensureWebRtcApm(): DesktopWebRtcApm? {
        val current = webRtcApm
        if (current != null && current.isAvailable) return current
        val created = DesktopWebRtcApm(
            echoCancellation = desiredAec,
            autoGainControl = desiredAgc,
            noiseSuppression = desiredNs && !desiredAiNs,
        )
        if (!created.isAvailable) {
            created.close()
            webRtcApm = null
            return null
        }
        webRtcApm = created
        return created
    }

    /**
     * Recomputes the chain from the desired flags and what processors actually loaded, stores it
     * in activeProcessingChain for the capture thread, reconfigures APM, and updates session
     * spectral NS.
     */
    private fun rebuildProcessingChain(logChain: Boolean): VoiceProcessingChain {
        synchronized(processingLock) {
            val mediaSession = session.get()
            // True for any active mic test, standalone or inside a call.
            val standaloneTest = mediaSession?.isMicTestActive == true
            val useLobby = VoiceProcessingChain.useLobbyCaptureChain(
                inSession = mediaSession != null,
                activeDiscord = activeDiscord,
                micTest = standaloneTest,
            )
            if (useLobby) ensureWebRtcApm()
            // DeepFilterNet loads only when it is desired, the lobby chain is used, a session
            // exists, nothing is loaded yet, and no failure is recorded.
            if (desiredAiNs && useLobby && session.get() != null && deepFilter == null && deepFilterLoadFailedReason == null) {
                ensureDeepFilterNetLocked()
            }
            val dfn = deepFilter
            // Without a session, AI suppression reports ready unless a failure is recorded, so the
            // chain can show it before any load. With a session it requires a loaded, available
            // processor.
            val deepFilterReady = when {
                !desiredAiNs -> true
                session.get() == null -> deepFilterLoadFailedReason == null
                else -> dfn != null && dfn.isAvailable && deepFilterLoadFailedReason == null
            }
            val chain = VoiceProcessingChain.build(
                platform = VoiceChainPlatform.DESKTOP,
                discordLobby = useLobby,
                echoCancellation = desiredAec && !standaloneTest,
                autoGainControl = desiredAgc,
                noiseSuppression = desiredNs,
                aiNoiseSuppression = desiredAiNs,
                webrtcApmAvailable = webRtcApm?.isAvailable ?: !useLobby,
                deepFilterNetAvailable = deepFilterReady,
                deepFilterNetFailureReason = deepFilterLoadFailedReason ?: dfn?.failureReason,
            )
            activeProcessingChain = chain
            val apm = webRtcApm
            if (apm != null) {
                // APM is configured with the chain's final decision rather than the desired flags,
                // so stages the chain disabled stay off.
                apm.configure(
                    echoCancellation = chain.webrtcAecEnabled,
                    autoGainControl = chain.webrtcAgcEnabled,
                    noiseSuppression = chain.webrtcNsEnabled,
                )
            }
            session.get()?.setNoiseSuppression(chain.spectralNsEnabled)
            if (logChain) {
                println(chain.logLine())
            }
            return chain
        }
    }

    /**
     * Also clears the failure reason, so the next session retries loading DeepFilterNet.
     */
    private fun closeProcessors() {
        synchronized(processingLock) {
            runCatching { webRtcApm?.close() }
            webRtcApm = null
            runCatching { deepFilter?.close() }
            deepFilter = null
            deepFilterLoadFailedReason = null
        }
    }

    /** Capture → WebRTC APM / DeepFilterNet chain. */
    internal fun processCapture(frame: ShortArray): ShortArray {
        // Runs on the capture thread and reads the volatile chain and processors without
        // processingLock. APM runs first, then DeepFilterNet, both on one mono 20 ms frame, and
        // the frame passes through unchanged when neither stage applies.
        val chain = activeProcessingChain
        var work = frame
        val apm = webRtcApm
        if (apm != null && apm.isAvailable && (chain.webrtcAecEnabled || chain.webrtcAgcEnabled || chain.webrtcNsEnabled)) {
            work = apm.processCaptureFrame20ms(work, 1)
        }
        if (chain.deepFilterNetEnabled) {
            val dfn = deepFilter
            if (dfn != null && dfn.isAvailable) {
                work = dfn.processFrame20ms(work, 1)
            }
        }
        return work
    }

    /** Mix/playback output as AEC far-end reference (unused in mic-test loopback). */
    private fun feedReverse(pcm: ShortArray, channels: Int) {
        // Skipped during any mic test, matching rebuildProcessingChain turning AEC off while
        // testing, and when AEC is off, APM is missing or unavailable, or the buffer is empty.
        if (session.get()?.isMicTestActive == true) return
        val apm = webRtcApm ?: return
        if (!activeProcessingChain.webrtcAecEnabled || !apm.isAvailable || pcm.isEmpty()) return
        apm.processReverseFrame20ms(pcm, channels)
    }

    override fun setPeerMuted(participantId: String, muted: Boolean) {
        if (activeDiscord) discordEngine.setPeerMuted(participantId, muted)
        // Participants without a sender id are forwarded only to discordEngine and never reach the
        // session.
        participantSenderId(participantId)?.let { senderId ->
            session.get()?.setPeerMuted(senderId, muted)
        }
    }

    override fun setPeerVolume(participantId: String, volume: Float) {
        if (activeDiscord) discordEngine.setPeerVolume(participantId, volume)
        participantSenderId(participantId)?.let { senderId ->
            val applied = if (activeDiscord) discordEngine.peerAmplitude(participantId) else volume
            session.get()?.setPeerVolume(senderId, applied)
        }
    }

    /**
     * The system default device is the entry whose id is empty.
     */
    override fun listInputDevices(): List<VoiceAudioDevice> =
        JvmVoiceDevices.listInputs().map { d ->
            VoiceAudioDevice(id = d.id, label = d.label, isDefault = d.id.isEmpty())
        }

    override fun listOutputDevices(): List<VoiceAudioDevice> =
        JvmVoiceDevices.listOutputs().map { d ->
            VoiceAudioDevice(id = d.id, label = d.label, isDefault = d.id.isEmpty())
        }

    override fun setInputDeviceId(id: String?) {
        // An empty id means default and is stored as null. discordEngine always receives the
        // value, but the session capture restarts only when the routed id actually changed.
        val normalized = id?.takeIf { it.isNotEmpty() }
        if (activeDiscord) discordEngine.setInputDeviceId(normalized)
        if (routedInputId == normalized) return
        routedInputId = normalized
        val active = session.get() ?: return
        stopCapture()
        syncCapture(active)
    }

    override fun setOutputDeviceId(id: String?) {
        val normalized = id?.takeIf { it.isNotEmpty() }
        if (activeDiscord) discordEngine.setOutputDeviceId(normalized)
        if (routedOutputId == normalized) return
        routedOutputId = normalized
        if (session.get() == null) return
        // Reopening playback switches the line to the new output and resets the WASAPI preference,
        // since WASAPI render is used only for the default output.
        openPlayback()
    }

    override fun playSound(kind: VoiceSound, volume: Float) {
        val resName = when (kind) {
            VoiceSound.JOIN -> "voice_join.wav"
            VoiceSound.LEAVE -> "voice_leave.wav"
            VoiceSound.MIC_ON -> "voice_mic_on.wav"
            VoiceSound.MIC_OFF -> "voice_mic_off.wav"
        }
        // Tries the three resource paths in order and uses the first that opens; if none exists
        // the sound is skipped with a log line.
        val stream = listOf(
            "/$resName",
            "/composeResources/com.melderia.shared.generated.resources/files/$resName",
            "/files/$resName",
        ).firstNotNullOfOrNull { path ->
            javaClass.getResourceAsStream(path)
        }
            ?: run {
                println("DesktopVoice missing sound resource: $resName")
                return
            }
        runCatching {
            // Only one clip is kept, and the previous one is closed before the new one opens.
            clip?.close()
            val c = BufferedInputStream(stream).use { input ->
                AudioSystem.getAudioInputStream(input).use { ais -> AudioSystem.getClip().also { it.open(ais) } }
            }
            runCatching {
                val control = c.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
                // Volume becomes decibels as 20·log10(v) after clamping to 0.05–1, so 0.5 gives
                // about −6.02 dB and 0.01 is treated as 0.05, about −26 dB. Failures on the gain
                // control are ignored and the clip plays at its own level.
                val dB = 20.0 * log10(volume.coerceIn(0.05f, 1.0f).toDouble())
                val value = dB.toFloat().coerceIn(control.minimum, control.maximum)
                control.value = value
            }
            c.start()
            clip = c
        }.onFailure { e ->
            println("DesktopVoice playSound $resName failed: ${e.message}")
        }
    }

    /**
     * Chooses WASAPI only for mono output to the default device on Windows. In that case the
     * WASAPI render itself is opened later by the mix pump, and otherwise a Java Sound line opens
     * now.
     */
    private fun openPlayback() {
        closePlaybackLine()
        wasapiPlaybackFailed = false
        val channels = session.get()?.activeChannels?.coerceAtLeast(1) ?: 1
        preferWasapiPlayback = channels == 1 &&
            routedOutputId.isNullOrEmpty() &&
            isWindows()
        if (preferWasapiPlayback) return
        openJavaSoundPlayback()
    }

    private fun javaSoundBackend(): String {
        val os = System.getProperty("os.name") ?: ""
        return when {
            os.startsWith("Mac") -> "CoreAudio"
            os.startsWith("Windows") -> "DirectSound"
            else -> "PipeWire/PulseAudio/ALSA"
        }
    }

    private fun openJavaSoundPlayback() {
        var deviceId = routedOutputId
        val channels = (session.get()?.activeChannels ?: 1).coerceIn(1, 2)
        // If the routed device cannot open, routing resets to the default, discordEngine is told,
        // onDeviceLost(false) fires, and the default device is tried once; a null line leaves
        // playbackLine null and the pump idles.
        var line = JvmVoiceDevices.openPlayback(deviceId, frameSamples, channels)
        if (line == null && !deviceId.isNullOrEmpty()) {
            routedOutputId = null
            deviceId = null
            if (activeDiscord) discordEngine.setOutputDeviceId(null)
            onDeviceLost?.invoke(false)
            line = JvmVoiceDevices.openPlayback(null, frameSamples, channels)
        }
        if (line == null) {
            println("DesktopVoice playback open failed device=${deviceId ?: "system default"} backend=${javaSoundBackend()}")
        } else {
            println("DesktopVoice playback backend=${javaSoundBackend()} rate=${line.format.sampleRate}")
        }
        playbackLine = line
    }

    /**
     * The buffers, rate and resampler are local to this coroutine and survive across loop turns.
     * The loop ends on cancellation or when the session is replaced.
     */
    private fun startMixPump(mediaSession: VoiceMediaSession) {
        var mixBuf = ShortArray(mediaSession.frameSamples)
        var byteBuf = ByteArray(mixBuf.size * 2)
        var loggedPlaybackFormat = false
        var playbackRate = 48000
        var playbackResampler: StreamingResampler? = null
        playbackJob = scope.launch(Dispatchers.IO) {
            while (isActive && session.get() === mediaSession) {
                val mixChannels = mediaSession.activeChannels.coerceIn(1, 2)
                val targetFrameSize = mediaSession.frameSamples * mixChannels
                // Resized when the channel count changes, for example 960 samples become 1920 for
                // stereo.
                if (mixBuf.size != targetFrameSize) {
                    mixBuf = ShortArray(targetFrameSize)
                }
                // Uses the same monitor as closePlaybackLine so opening the WASAPI render cannot
                // interleave with its close. A failure falls back to Java Sound permanently for
                // this playback open.
                synchronized(this@DesktopVoiceEngine) {
                    if (preferWasapiPlayback && wasapiRender == null && !wasapiPlaybackFailed && session.get() === mediaSession) {
                        wasapiRender = WasapiAudio.openRender()
                        if (wasapiRender == null) {
                            wasapiPlaybackFailed = true
                            preferWasapiPlayback = false
                            println("DesktopVoice playback backend=JavaSound (WASAPI unavailable)")
                            openJavaSoundPlayback()
                        } else {
                            println("DesktopVoice playback backend=WASAPI shared rate=${wasapiRender?.sampleRate}")
                        }
                    }
                }
                // A count of zero or less means nothing is mixed yet, so the loop sleeps 3 ms and
                // polls again.
                val n = mediaSession.pollMixedPcm(mixBuf)
                if (n <= 0) {
                    delay(3)
                    continue
                }
                // A partial mix is copied to its exact length so APM and the output see only valid
                // samples.
                val mixed = if (n == mixBuf.size) mixBuf else mixBuf.copyOf(n)
                feedReverse(mixed, mixChannels)
                val render = wasapiRender
                // WASAPI render takes only mono 48 kHz, so a stereo mix goes to the Java Sound
                // line instead.
                if (mixChannels == 1 && render != null) {
                    runCatching { render.writeMono48k(mixed) }
                    continue
                }
                val line = playbackLine
                if (n > 0 && line != null) {
                    // A non-positive line rate counts as 48000. The resampler is rebuilt only when
                    // the rate changes and is dropped at 48000, for example 44100 creates a
                    // 48000→44100 resampler.
                    val rate = line.format.sampleRate.roundToInt().takeIf { it > 0 } ?: 48000
                    if (rate != playbackRate) {
                        playbackRate = rate
                        playbackResampler = if (rate == 48000) null else StreamingResampler(48000, rate)
                    }
                    // Stereo is written without resampling. Mono passes through the resampler when
                    // one exists, and an empty result, with the resampler still buffering, skips
                    // the write.
                    val pcm = if (mixChannels > 1) mixed else playbackResampler?.push(mixed) ?: mixed
                    if (pcm.isEmpty()) continue
                    if (!loggedPlaybackFormat) {
                        loggedPlaybackFormat = true
                        println(
                            "DesktopVoice playback format=PCM16LE rate=$rate ch=$mixChannels " +
                                "frameSamples=${pcm.size} bytesPerFrame=${pcm.size * 2} " +
                                "firstRemoteRms=${mediaSession.lastRemoteRms}",
                        )
                    }
                    if (byteBuf.size < pcm.size * 2) byteBuf = ByteArray(pcm.size * 2)
                    // Encodes little-endian 16-bit samples, for example −2 (0xFFFE) becomes the
                    // bytes 0xFE then 0xFF.
                    for (i in pcm.indices) {
                        val v = pcm[i].toInt()
                        byteBuf[i * 2] = (v and 0xff).toByte()
                        byteBuf[i * 2 + 1] = ((v shr 8) and 0xff).toByte()
                    }
                    runCatching { line.write(byteBuf, 0, pcm.size * 2) }
                } else {
                    delay(3)
                }
            }
        }
    }

    /**
     * Runs capture on a daemon thread that uses WASAPI for the default input on Windows, and Java
     * Sound otherwise or when WASAPI cannot open.
     */
    private fun startCapture(mediaSession: VoiceMediaSession) {
        stopCapture()
        val preferredInputId = routedInputId
        captureThread = thread(isDaemon = true, name = "voice-capture") {
            runCatching { Thread.currentThread().priority = Thread.NORM_PRIORITY + 1 }
            var inputId = preferredInputId
            if (inputId.isNullOrEmpty() && isWindows()) {
                val wasapi = WasapiAudio.openCapture()
                if (wasapi != null) {
                    wasapiCapture = wasapi
                    println("DesktopVoice capture backend=WASAPI shared")
                    // WASAPI chunks have arbitrary length, so the accumulator regroups them into
                    // exact session-sized frames before processing.
                    val framer = VoicePcm.FrameAccumulator(mediaSession.frameSamples)
                    try {
                        while (!Thread.currentThread().isInterrupted && session.get() === mediaSession) {
                            val chunk48 = wasapi.readMono48k()
                            if (chunk48.isEmpty()) {
                                Thread.sleep(4)
                                continue
                            }
                            for (frame in framer.push(chunk48)) {
                                // runBlocking lets this plain thread call the suspending send, and
                                // each frame is processed and sent in order.
                                runBlocking { mediaSession.sendCaptureFrame(processCapture(frame)) }
                            }
                        }
                    } catch (_: Exception) {
                    } finally {
                        // The shared field is cleared only if it still points at this instance, so
                        // a newer capture is left untouched.
                        wasapi.close()
                        if (wasapiCapture === wasapi) wasapiCapture = null
                    }
                    return@thread
                }
                println("DesktopVoice capture backend=${javaSoundBackend()} (WASAPI unavailable)")
            }
            var line = JvmVoiceDevices.openCapture(inputId, mediaSession.frameSamples)
            // A routed device that fails to open resets routing to the default, notifies
            // discordEngine and onDeviceLost(true), and retries once with the default.
            if (line == null && !inputId.isNullOrEmpty()) {
                routedInputId = null
                inputId = null
                if (activeDiscord) discordEngine.setInputDeviceId(null)
                onDeviceLost?.invoke(true)
                line = JvmVoiceDevices.openCapture(null, mediaSession.frameSamples)
            }
            if (line == null) {
                println("DesktopVoice capture open failed device=${inputId ?: "system default"} (need mono PCM)")
                return@thread
            }
            // The session may have changed or capture been stopped while the line was opening.
            if (session.get() !== mediaSession || Thread.currentThread().isInterrupted) {
                runCatching {
                    line.stop()
                    line.close()
                }
                return@thread
            }
            captureLine = line
            val captureRate = line.format.sampleRate.roundToInt().takeIf { it > 0 } ?: 48000
            // At 48 kHz one read is one session frame. Other rates read 20 ms worth with a
            // 160-sample floor, for example 44100/50 = 882 and 8000/50 = 160.
            val readSamples = if (captureRate == 48000) mediaSession.frameSamples else max(captureRate / 50, 160)
            val frameBytes = readSamples * 2
            val buf = ByteArray(frameBytes)
            val pcm = ShortArray(readSamples)
            // Non-48 kHz input is resampled to 48 kHz, and because the output length varies, the
            // accumulator re-chunks it into session frames.
            val resampler = if (captureRate == 48000) null else StreamingResampler(captureRate, 48000)
            val framer = if (resampler == null) null else VoicePcm.FrameAccumulator(mediaSession.frameSamples)
            println(
                "DesktopVoice capture format=PCM16LE rate=$captureRate opusRate=48000 ch=1 " +
                    "readSamples=$readSamples bytesPerRead=$frameBytes device=${inputId ?: "system default"}",
            )
            try {
                while (!Thread.currentThread().isInterrupted && session.get() === mediaSession) {
                    var read = 0
                    // Fills the whole buffer before decoding. A negative read or an interrupt
                    // means capture was stopped, and the thread ends.
                    while (read < frameBytes) {
                        val n = line.read(buf, read, frameBytes - read)
                        if (n < 0 || Thread.currentThread().isInterrupted) return@thread
                        read += n
                    }
                    // Decodes little-endian 16-bit samples, for example the bytes 0x34 then 0x12
                    // give 0x1234; the high byte keeps its sign.
                    for (i in pcm.indices) {
                        val lo = buf[i * 2].toInt() and 0xff
                        val hi = buf[i * 2 + 1].toInt()
                        pcm[i] = ((hi shl 8) or lo).toShort()
                    }
                    if (resampler == null) {
                        runBlocking { mediaSession.sendCaptureFrame(processCapture(pcm)) }
                    } else {
                        val resampled = resampler.push(pcm)
                        for (frame in framer!!.push(resampled)) {
                            runBlocking { mediaSession.sendCaptureFrame(processCapture(frame)) }
                        }
                    }
                }
            } catch (_: Exception) {
            } finally {
                runCatching {
                    line.stop()
                    line.close()
                }
                // Clears the shared field only if it still refers to this line, so a newer capture
                // thread's line stays in place.
                if (captureLine === line) captureLine = null
            }
        }
    }

    /**
     * Checks the routed devices every 1500 ms while a session exists. A missing input resets
     * routing and restarts capture, and a missing output resets routing and reopens playback, with
     * onDeviceLost reporting which side was lost.
     */
    private fun startDeviceWatch() {
        deviceWatchJob?.cancel()
        deviceWatchJob = scope.launch(Dispatchers.IO) {
            while (isActive && session.get() != null) {
                delay(1500)
                val active = session.get() ?: break
                if (!JvmVoiceDevices.isAvailable(routedInputId, true)) {
                    routedInputId = null
                    if (activeDiscord) discordEngine.setInputDeviceId(null)
                    onDeviceLost?.invoke(true)
                    stopCapture()
                    syncCapture(active)
                }
                if (!JvmVoiceDevices.isAvailable(routedOutputId, false)) {
                    routedOutputId = null
                    if (activeDiscord) discordEngine.setOutputDeviceId(null)
                    onDeviceLost?.invoke(false)
                    openPlayback()
                }
            }
        }
    }

    /**
     * Called from stopCapture on the caller's thread, so closing here makes the capture thread's
     * blocking read return and its loop end.
     */
    private fun closeCaptureLine() {
        wasapiCapture?.close()
        wasapiCapture = null
        runCatching {
            captureLine?.stop()
            captureLine?.close()
        }
        captureLine = null
    }

    private fun closePlaybackLine() {
        // The WASAPI part runs under the engine's monitor, shared with the mix pump's lazy open,
        // and it also clears the WASAPI preference until openPlayback decides again.
        synchronized(this) {
            wasapiRender?.close()
            wasapiRender = null
            preferWasapiPlayback = false
        }
        runCatching {
            playbackLine?.stop()
            playbackLine?.close()
        }
        playbackLine = null
    }
}
