/*
 * Runs one voice call's media in both directions. Captured PCM is gained and denoised, then cut
 * into encoder-sized frames and Opus-encoded. Each frame goes to whichever transport connect()
 * opened (mux, Syncplay WebSocket or legacy UDP/TCP), or during a mic test is decoded locally.
 * Inbound frames pass from a transport callback into a bounded channel, and ingestLoop moves them
 * into the jitter buffer. playbackLoop then pulls one frame per sender every 20 ms, decodes it
 * with that sender's own decoder, applies peer and output gain, and limits the mix. The mix goes
 * to onRemotePcm or to mixBuf for pollMixedPcm. Atomic flags shared by the setters, the capture
 * caller and the playback coroutine gate each stage. connect() or startStandaloneMicTest() must
 * run before offerCapturePcm does anything.
 */
package com.melderia.voice

import com.melderia.syncplay.VoiceMediaParams
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The scope runs both loops launched by connect(). When onRemotePcm is set, the playback coroutine
 * calls it with each mixed frame, and mic-test loopback calls it from the capture caller with
 * sender id 0L.
 */
class VoiceMediaSession(
    private val scope: CoroutineScope,
    /** When set, mixed playback PCM is delivered here instead of [pollMixedPcm] mixBuf. */
    private val onRemotePcm: ((senderId: Long, pcm16: ShortArray) -> Unit)? = null,
) {
    /**
     * Derived state, set only by applyTransmit: true just when wantTransmit holds and the user is
     * neither self-muted nor deaf.
     */
    private val transmitting = AtomicBoolean(false)
    /**
     * The raw push-to-talk request. It is cleared on self-mute but kept across deafening, so
     * undeafening resumes transmit.
     */
    private val wantTransmit = AtomicBoolean(false)
    private val selfMuted = AtomicBoolean(false)
    private val deaf = AtomicBoolean(false)
    private val micTest = AtomicBoolean(false)
    /**
     * Set only by startStandaloneMicTest. It makes running true without a transport, and ending
     * the mic test then tears everything down through disconnect().
     */
    private val standaloneLoopback = AtomicBoolean(false)
    /** Flush capture pipeline on next tick (PTT key-up / mute). */
    private val dropTail = AtomicBoolean(false)

    /** Discord lobby capture path vs legacy capture path. */
    private var discordCapture = false
    /**
     * When false during Discord capture, the encoder input gets VoicePcm.discordMakeupGain applied
     * in offerCapturePcm.
     */
    @Volatile private var agcStageActive = false

    /** User bitrate cap from settings (clamped per server policy in [opusBitrate]). */
    var preferredBitrate: Int = MAX_VOICE_BITRATE
        set(value) {
            // Out-of-range values are clamped, e.g. 200_000 becomes 128_000. Before connect there
            // is no seat, so the new value only takes effect at the next connect.
            field = value.coerceIn(MIN_VOICE_BITRATE, MAX_VOICE_BITRATE)
            applyEncoderPreferences()
        }

    /** User stereo preference; stereo is only used if server bitrate is high enough. */
    private var preferredStereo: Boolean = false

    /**
     * Can rebuild both encoders if the stereo choice changes the negotiated channel count.
     */
    fun setPreferredStereo(stereo: Boolean) {
        preferredStereo = stereo
        applyEncoderPreferences()
    }

    fun isPreferredStereo(): Boolean = preferredStereo

    private var connectedSeat: VoiceMediaParams? = null

    /**
     * Switched to DISCORD_VAD_RMS for Discord and standalone capture, and back to
     * LEGACY_SPEECH_RMS by connect and disconnect. Read by capturingSpeech.
     */
    private var speechThreshold = LEGACY_SPEECH_RMS

    val isMicTestActive: Boolean get() = micTest.get()
    val isStandaloneLoopback: Boolean get() = standaloneLoopback.get()

    /**
     * Disabling also resets the suppressor, so re-enabling starts from fresh state.
     */
    fun setNoiseSuppression(on: Boolean) {
        noise.setEnabled(on)
        if (!on) noise.reset()
    }

    val isNoiseSuppressionEnabled: Boolean get() = noise.isEnabled()

    /**
     * Does nothing until both a seat and an encoder exist. With an unchanged channel count, only
     * the bitrate of both encoders is updated in place. Otherwise both encoders are rebuilt, and
     * pending capture samples and any unplayed mix are discarded. Example: on a Discord seat with
     * preferred 64_000 and stereo turned on, the channel count goes from 1 to 2, so both encoders
     * are rebuilt.
     */
    private fun applyEncoderPreferences() {
        val seat = connectedSeat ?: return
        val enc = codec ?: return
        val targetBr = opusBitrate(seat, preferredBitrate)
        val targetCh = opusChannels(seat, preferredStereo, targetBr)
        if (enc.channels == targetCh) {
            enc.setBitrate(targetBr)
            loopbackCodec?.setBitrate(targetBr)
            return
        }
        codec = OpusCodec(targetBr, seat.fec, false, opusClock(seat), targetCh)
        loopbackCodec = OpusCodec(targetBr, seat.fec, false, opusClock(seat), targetCh)
        preOpus.clear()
        synchronized(mixLock) { mixBuf.fill(0) }
    }

    /** Pushes a packet-loss hint into the Opus encoder. */
    fun reportPacketLoss(lossPercent: Int) {
        // No-op when no encoder exists.
        codec?.updatePacketLoss(lossPercent)
    }

    /** Mic test with local loopback and no server seat. */
    fun startStandaloneMicTest(): Boolean {
        // Any live call is torn down first. The rest sets Discord-style capture with a 48 kHz mono
        // encoder and a matching loopback decoder, both with FEC on. It always returns true.
        disconnect()
        discordCapture = true
        noise.setHardGate(false)
        speechThreshold = DISCORD_VAD_RMS
        val enc = OpusCodec(preferredBitrate, true, false, DISCORD_CLOCK, DISCORD_CHANNELS)
        codec = enc
        loopbackCodec = OpusCodec(preferredBitrate, true, false, DISCORD_CLOCK, DISCORD_CHANNELS)
        loopbackLimiter.reset()
        preOpus.clear()
        noise.reset()
        standaloneLoopback.set(true)
        micTest.set(true)
        return true
    }

    fun setMicTest(active: Boolean) {
        // Acts only on a real transition, thanks to getAndSet, so repeated calls with the same
        // value change nothing.
        val was = micTest.getAndSet(active)
        if (active && !was) {
            // Starting a test reuses the call's encoder if there is one, else it creates a 48 kHz
            // mono one. The loopback decoder copies that encoder's bitrate, rate and channels.
            val enc = codec ?: OpusCodec(preferredBitrate, true, false, DISCORD_CLOCK, DISCORD_CHANNELS).also { codec = it }
            loopbackCodec = OpusCodec(enc.baseBitrate, true, false, enc.sampleRate, enc.channels)
            loopbackLimiter.reset()
            loopbackRms.set(0.0)
            preOpus.clear()
            noise.flushPending()
            noise.setHardGate(false)
        } else if (!active && was) {
            loopbackRms.set(0.0)
            preOpus.clear()
            noise.flushPending()
            // Restores the hard gate only for the legacy capture path. Discord capture keeps the
            // soft gate.
            if (discordCapture) noise.setHardGate(false) else noise.setHardGate(true)
            if (standaloneLoopback.get()) {
                disconnect()
            }
        }
    }

    /**
     * After a successful connect at most one of the three transports is non-null. offerCapturePcm
     * prefers mux, then WebSocket, then legacy.
     */
    private var transport: Yv1Transport? = null
    private var wsTransport: Yv1WsTransport? = null
    private var muxTransport: Yv1MuxTransport? = null
    private var codec: OpusCodec? = null
    /** Local decode for mic-test loopback. */
    private var loopbackCodec: OpusCodec? = null
    private var decodeJob: Job? = null
    private var playbackJob: Job? = null
    /**
     * Recreated on every connect because disconnect() closes it, and a closed channel cannot be
     * reused.
     */
    private var inbound = boundedInbound()

    /**
     * Keyed by sender id and kept when that sender's decoder is dropped. Only disconnect() clears
     * them.
     */
    private val peerMuted = ConcurrentHashMap<Long, Boolean>()
    private val peerVolume = ConcurrentHashMap<Long, Float>()
    /**
     * One decoder per sender keeps each stream's Opus state separate. decoderFor creates them
     * lazily.
     */
    private val peerDecoders = ConcurrentHashMap<Long, OpusCodec>()
    /**
     * Used only by playbackLoop around its mixBuf write. pollMixedPcm synchronizes on mixLock
     * alone.
     */
    private val lock = Mutex()
    /**
     * Grows to fit the largest frame written and never shrinks. It is replaced only under mixLock.
     */
    private var mixBuf = ShortArray(960)
    private val mixLock = Any()
    /**
     * Set when a new frame lands in mixBuf and cleared by pollMixedPcm, so each frame is handed
     * out once.
     */
    private val mixReady = AtomicBoolean(false)
    private val receivedFrames = AtomicBoolean(false)
    private val sentFramesCount = AtomicInteger(0)
    private val loopbackDecodedCount = AtomicInteger(0)
    private val lastRms = AtomicReference(0.0)
    private val captureRms = AtomicReference(0.0)
    private val loopbackRms = AtomicReference(0.0)
    /** Raw mic pickup before gate/denoise. */
    private val pickupRms = AtomicReference(0.0)
    /**
     * Long.MIN_VALUE marks "no sender yet". lastRemoteSender maps it to null.
     */
    private val lastSender = AtomicLong(Long.MIN_VALUE)
    private val audibleSenders = AtomicReference<Set<Long>>(emptySet())
    private val jitter = VoiceJitterBuffer()
    private val noise = VoiceNoiseSuppressor()
    private val limiter = VoiceLimiter()
    private val loopbackLimiter = VoiceLimiter()
    /**
     * Gathers capture chunks of any length into whole encoder frames. Leftover samples wait for
     * the next call.
     */
    private val preOpus = VoicePcm.FrameAccumulator()

    /**
     * Falls back to 960 samples when no encoder exists.
     */
    val frameSamples: Int
        get() = codec?.frameSamples ?: 960

    val activeBitrate: Int
        get() = codec?.effectiveBitrate ?: preferredBitrate

    val activeChannels: Int
        get() = codec?.channels ?: 1

    val running: Boolean
        get() = transport != null || wsTransport != null || muxTransport != null || standaloneLoopback.get()
    val usingTcp: Boolean get() = transport?.usingTcp == true
    val usingSyncplayWs: Boolean get() = wsTransport != null || muxTransport != null
    val usingSyncplayMux: Boolean get() = muxTransport != null
    val receivedInbound: Boolean
        get() = transport?.receivedInbound == true || wsTransport?.receivedInbound == true || muxTransport?.receivedInbound == true
    val decodedAudio: Boolean get() = receivedFrames.get()
    val sentPacketsCount: Int get() = sentFramesCount.get()
    val loopbackPacketsCount: Int get() = loopbackDecodedCount.get()
    val lastRemoteRms: Double get() = lastRms.get()
    suspend fun sendCaptureFrame(pcm: ShortArray): Boolean = offerCapturePcm(pcm, 1)
    /**
     * 2500 RMS maps to a full meter, so RMS 1250 gives 0.5.
     */
    val receiveLevel: Float get() = (lastRms.get() / 2500.0).coerceIn(0.0, 1.0).toFloat()
    val lastCaptureRms: Double get() = captureRms.get()
    val micTestLevel: Float
        get() = when {
            !micTest.get() -> 0f
            else -> (loopbackRms.get() / 2500.0).coerceIn(0.0, 1.0).toFloat()
        }

    /** Discord-style live pickup meter (0..1): raw input before gate when [discordCapture]. */
    val captureLevel: Float
        get() = when {
            micTest.get() -> micTestLevel
            !transmitting.get() || selfMuted.get() || deaf.get() -> 0f
            else -> {
                // Discord capture shows the pre-gate pickup; the legacy path shows the
                // post-denoise capture RMS.
                val raw = if (discordCapture) pickupRms.get() else captureRms.get()
                (raw / 2500.0).coerceIn(0.0, 1.0).toFloat()
            }
        }
    val lastRemoteSender: Long? get() = lastSender.get().takeIf { it != Long.MIN_VALUE }

    /**
     * Empty while deaf, whatever playbackLoop last stored.
     */
    fun audibleSenderIds(): Set<Long> = if (deaf.get()) emptySet() else audibleSenders.get()

    /** True while transmitting and the smoothed capture RMS is above the speech threshold. */
    fun capturingSpeech(): Boolean = when {
        // Never reports speech during a mic test.
        micTest.get() -> false
        !transmitting.get() || selfMuted.get() || deaf.get() -> false
        else -> captureRms.get() > speechThreshold
    }

    /**
     * Whether [offerCapturePcm] should run.
     */
    fun shouldCaptureAudio(): Boolean = isTransmitting || micTest.get()

    val encoder: OpusCodec? get() = codec

    fun getJitterBuffer(): com.melderia.voice.VoiceJitterBuffer = jitter

    val isSelfDeaf: Boolean get() = deaf.get()

    fun resetReceiveStats() {
        // Clears the decoded-audio flag and remote level without touching the connection.
        receivedFrames.set(false)
        lastRms.set(0.0)
    }

    /** Connect to gateway mux, Syncplay WS, or legacy ports when available. */
    suspend fun connect(seat: VoiceMediaParams): Boolean {
        // Any previous transport and loops are stopped first. Counters, jitter, decoders, limiters
        // and the suppressor then start clean.
        disconnect()
        receivedFrames.set(false)
        sentFramesCount.set(0)
        loopbackDecodedCount.set(0)
        lastRms.set(0.0)
        jitter.clear()
        peerDecoders.clear()
        limiter.reset()
        loopbackLimiter.reset()
        preOpus.clear()
        noise.reset()
        // A malformed token or key returns false before any encoder or transport is created.
        val token = Yv1Packet.parseTokenHex(seat.token) ?: return false
        val key = Yv1Packet.decodeKeyBase64(seat.key) ?: return false
        // Discord lobbies use the soft gate with the -60 dBFS VAD floor; others use the hard gate
        // with a 120 RMS threshold.
        discordCapture = seat.isDiscordLobby
        if (discordCapture) {
            noise.setHardGate(false)
            speechThreshold = DISCORD_VAD_RMS
        } else {
            noise.setHardGate(true)
            speechThreshold = LEGACY_SPEECH_RMS
        }

        // Example: a Discord seat with maxBitrate 32_000 and a preference of 96_000 treats the cap
        // as 128_000, giving 96_000.
        val br = opusBitrate(seat, preferredBitrate)
        val clock = opusClock(seat)
        val ch = opusChannels(seat, preferredStereo, br)
        codec = OpusCodec(br, seat.fec, false, clock, ch)
        connectedSeat = seat
        loopbackCodec = OpusCodec(br, seat.fec, false, clock, ch)

        inbound = boundedInbound()
        val inboundCh = inbound
        // The callback drops its fourth argument and reorders the rest to (sender, seq, frame).
        // trySend never suspends the transport. With DROP_OLDEST, a full channel discards the
        // oldest queued frame.
        val onAudio: (Long, ByteArray, Int, Int) -> Unit = { sender, frame, seq, _ -> inboundCh.trySend(Triple(sender, seq, frame)) }

        val mux = seat.muxPackets
        // Mux is tried first when the seat supplies mux packets. On success, the ingest and
        // playback loops start and connect returns true.
        if (mux != null) {
            val transport = Yv1MuxTransport(mux, token, key, scope, onAudio)
            if (transport.start()) {
                muxTransport = transport
                decodeJob = scope.launch { ingestLoop(inboundCh) }
                playbackJob = scope.launch { playbackLoop() }
                return true
            }
            transport.close()
            // syncplayMediaOnly forbids any fallback, so the encoder is cleared and the channel
            // closed before returning false.
            if (seat.syncplayMediaOnly) {
                println("VoiceMediaSession Syncplay mux failed (no legacy fallback)")
                codec = null
                inboundCh.close()
                return false
            }
            println("VoiceMediaSession Syncplay mux failed; trying legacy paths")
        }

        // Syncplay-port WebSocket media first; legacy UDP/TCP remains the fallback.
        if (seat.syncplayPort > 0) {
            // The seat's raw token string is passed as URL auth, and the parsed token and key
            // bytes serve as the session token and key.
            val ws = Yv1WsTransport(
                host = seat.host,
                wsPort = seat.syncplayPort,
                secure = seat.secure,
                wsPath = seat.wsPath,
                mediaWsUrlAuth = seat.token,
                sessionToken = token,
                keyBytes = key,
                scope = scope,
                onAudio = onAudio,
            )
            if (ws.start()) {
                wsTransport = ws
                decodeJob = scope.launch { ingestLoop(inboundCh) }
                playbackJob = scope.launch { playbackLoop() }
                return true
            }
            ws.close()
            // Same no-fallback rule as for mux.
            if (seat.syncplayMediaOnly) {
                println("VoiceMediaSession Syncplay-port media failed host=${seat.host} port=${seat.syncplayPort} secure=${seat.secure} (no legacy 9000 fallback)")
                codec = null
                inboundCh.close()
                return false
            }
            println("VoiceMediaSession Syncplay-port media failed; falling back to legacy UDP/TCP ${seat.udpPort}/${seat.tcpPort}")
        }
        // Last resort: the legacy transport on the seat's UDP and TCP ports, with forceTcp taken
        // from the seat.
        val t = Yv1Transport(
            host = seat.host,
            udpPort = seat.udpPort,
            tcpPort = seat.tcpPort,
            token = token,
            key = key,
            fingerprintHex = seat.fingerprint,
            scope = scope,
            forceTcp = seat.forceTcp,
            onAudio = onAudio,
        )
        // Failure leaves every transport null, so running is false and offerCapturePcm returns
        // false.
        if (!t.start()) {
            t.close()
            codec = null
            inboundCh.close()
            println("VoiceMediaSession legacy media open failed host=${seat.host} udp=${seat.udpPort} tcp=${seat.tcpPort}")
            return false
        }
        transport = t
        decodeJob = scope.launch { ingestLoop(inboundCh) }
        playbackJob = scope.launch { playbackLoop() }
        return true
    }

    fun disconnect() {
        // Loops are cancelled before the channel and transports close. Every call flag is reset,
        // including deaf and micTest, but selfMuted, the gains and the bitrate and stereo
        // preferences are kept.
        decodeJob?.cancel()
        decodeJob = null
        playbackJob?.cancel()
        playbackJob = null
        inbound.close()
        transport?.close()
        transport = null
        wsTransport?.close(); wsTransport = null
        muxTransport?.close(); muxTransport = null
        codec = null
        loopbackCodec = null
        connectedSeat = null
        transmitting.set(false)
        wantTransmit.set(false)
        deaf.set(false)
        micTest.set(false)
        standaloneLoopback.set(false)
        dropTail.set(false)
        discordCapture = false
        agcStageActive = false
        noise.setHardGate(true)
        speechThreshold = LEGACY_SPEECH_RMS
        captureRms.set(0.0)
        loopbackRms.set(0.0)
        pickupRms.set(0.0)
        audibleSenders.set(emptySet())
        peerMuted.clear()
        peerVolume.clear()
        peerDecoders.clear()
        jitter.clear()
        limiter.reset()
        loopbackLimiter.reset()
        preOpus.clear()
        noise.reset()
        // Cleared under mixLock so pollMixedPcm cannot hand out a stale frame afterward.
        synchronized(mixLock) {
            mixBuf.fill(0)
            mixReady.set(false)
        }
    }

    fun setTransmitting(on: Boolean) {
        // A request made while self-muted is stored as false.
        wantTransmit.set(on && !selfMuted.get())
        applyTransmit()
        // Whenever transmit ends outside a mic test, a flush is requested, so a half-filled frame
        // in preOpus is never sent at the next key-down.
        if (!transmitting.get() && !micTest.get()) {
            requestCaptureFlush()
        }
    }

    val isTransmitting: Boolean get() = transmitting.get()

    fun setSelfMuted(muted: Boolean) {
        // Unmuting does not restore transmit: wantTransmit was cleared on mute, so
        // setTransmitting(true) must be called again.
        selfMuted.set(muted)
        if (muted) {
            wantTransmit.set(false)
            applyTransmit()
            if (!micTest.get()) {
                requestCaptureFlush()
            }
        }
    }

    fun setSelfDeaf(deafened: Boolean) {
        // Deafening also stops transmit via applyTransmit. Undeafening resumes it when
        // wantTransmit is still set.
        deaf.set(deafened)
        applyTransmit()
        if (deafened) {
            audibleSenders.set(emptySet())
            lastRms.set(0.0)
        }
        if (!transmitting.get() && !micTest.get()) {
            requestCaptureFlush()
        }
    }

    private fun applyTransmit() {
        // The only place transmitting is written. Meters are zeroed whenever it ends up false.
        val on = wantTransmit.get() && !selfMuted.get() && !deaf.get()
        transmitting.set(on)
        if (!on) {
            captureRms.set(0.0)
            pickupRms.set(0.0)
        }
    }

    private fun requestCaptureFlush() {
        // Only marks the flush. The capture caller does the clearing in consumeCaptureFlush, so
        // preOpus and the suppressor are changed only from the capture path.
        dropTail.set(true)
        captureRms.set(0.0)
        pickupRms.set(0.0)
    }

    private fun consumeCaptureFlush() {
        // getAndSet makes each request clear the buffers exactly once, even if several are queued
        // before the next frame.
        if (!dropTail.getAndSet(false)) return
        preOpus.clear()
        noise.flushPending()
        captureRms.set(0.0)
        pickupRms.set(0.0)
    }

    val isSelfMuted: Boolean get() = selfMuted.get()

    fun setAgcStageActive(active: Boolean) {
        agcStageActive = active
    }

    fun isAgcStageActive(): Boolean = agcStageActive

    fun setPeerMuted(senderId: Long, muted: Boolean) {
        // Muted senders still have their frames drained in playbackLoop; only mixing is skipped.
        peerMuted[senderId] = muted
    }

    fun setPeerVolume(senderId: Long, volume: Float) {
        // Clamped to 0..2, e.g. 3.5 becomes 2.
        peerVolume[senderId] = volume.coerceIn(0f, 2f)
    }

    /**
     * Volume defaults to 1 for unknown senders and is multiplied by the output gain. Peer 1.5
     * times output 0.8 gives 1.2.
     */
    fun peerGainFor(senderId: Long): Float = peerVolume.getOrDefault(senderId, 1f) * outputGain

    /**
     * Mixes decoded participant PCM with per-track gain and limits it to 16-bit.
     */
    fun mixParticipantsAndLimit(tracks: List<Pair<ShortArray, Float>>): ShortArray =
        limiter.mixAndLimit(tracks, frameSamples)

    suspend fun offerCapturePcm(pcmIn: ShortArray, pcmChannels: Int = 1): Boolean {
        // Stereo input is downmixed to mono before anything else.
        val pcm = if (pcmChannels >= 2) VoicePcm.stereoToMono(pcmIn) else pcmIn
        val enc = codec ?: return false
        val testing = micTest.get()
        // Returns false only when there is no encoder, or no transport outside a mic test. Input
        // that is dropped still returns true.
        if (!testing && transport == null && wsTransport == null && muxTransport == null) return false
        if (pcm.isEmpty()) return true
        consumeCaptureFlush()
        // Outside a test, input arriving while not transmitting is discarded and the meters are
        // zeroed.
        if (!testing && (!transmitting.get() || selfMuted.get() || deaf.get())) {
            captureRms.set(0.0)
            pickupRms.set(0.0)
            return true
        }
        // Loopback test and Discord capture both use pre-gate gain; the legacy path applies gain after the gate.
        val preGain = discordCapture || testing
        val gainSrc = if (preGain) applyInputGain(pcm) else pcm
        if (preGain) {
            val pre = VoicePcm.rms(gainSrc)
            // Smoothing, e.g. previous 1000 and new 2000 gives 0.55*1000 + 0.45*2000 = 1450.
            pickupRms.set(pickupRms.get() * 0.55 + pre * 0.45)
        }
        val cleaned = noise.process(gainSrc)
        val rms = VoicePcm.rms(cleaned)
        val prevCap = captureRms.get()
        captureRms.set(prevCap * 0.55 + rms * 0.45)
        // The legacy path has no separate pre-gate value, so pickup mirrors the capture RMS.
        if (!preGain) pickupRms.set(captureRms.get())
        if (testing) {
            // The loopback meter follows the louder of the pre-gate and post-denoise levels.
            val bodyRms = maxOf(pickupRms.get(), captureRms.get())
            loopbackRms.set(loopbackRms.get() * 0.5 + bodyRms * 0.5)
        }
        val frames = preOpus.push(cleaned)
        for (frame in frames) {
            // Re-checked for each frame because setters on other threads can end transmit
            // mid-batch. A pending flush discards the rest of this chunk.
            if (!micTest.get() && (!transmitting.get() || selfMuted.get() || deaf.get() || dropTail.get())) {
                consumeCaptureFlush()
                return true
            }
            val useTest = micTest.get()
            // Frames for which shouldDropGatedSilence returns true are skipped: neither encoded,
            // sent nor counted.
            if (shouldDropGatedSilence(preGain, noise.isEnabled(), noise.lastSpeech, frame)) {
                continue
            }
            // Discord capture without the AGC stage gets makeup gain, since its input gain was
            // already applied before the gate. Other pre-gain frames are already gained. The
            // legacy path applies input gain only now, after the gate.
            val pcmEncode = when {
                discordCapture && !agcStageActive ->
                    VoicePcm.scale(frame, VoicePcm.discordMakeupGain(false))
                preGain -> frame.copyOf()
                inputGain != 1.0f -> applyInputGain(frame)
                else -> frame.copyOf()
            }
            // A frame the encoder rejects is skipped.
            val bytes = enc.encode(pcmEncode) ?: continue
            // The mic test decodes its own packet, so the user hears the frame after encoding. It
            // goes through the loopback limiter at output gain and is delivered with sender id 0L.
            if (useTest) {
                val loop = loopbackCodec ?: enc
                val pcm = loop.decode(bytes) ?: continue
                val mixedFloat = FloatArray(pcm.size)
                loopbackLimiter.accumulateFloat(mixedFloat, pcm, outputGain)
                val loopMix = loopbackLimiter.limitToPcm16(mixedFloat, pcm.size)
                val meter = VoicePcm.rms(loopMix)
                loopbackRms.set(loopbackRms.get() * 0.45 + meter * 0.55)
                loopbackDecodedCount.incrementAndGet()
                onRemotePcm?.invoke(0L, loopMix)
                if (onRemotePcm == null) {
                    synchronized(mixLock) {
                        // mixBuf grows if the loopback frame is larger, then gets the whole frame.
                        if (mixBuf.size < loopMix.size) mixBuf = ShortArray(loopMix.size)
                        val n = minOf(mixBuf.size, loopMix.size)
                        loopMix.copyInto(mixBuf, 0, 0, n)
                        mixReady.set(true)
                    }
                }
                continue
            }
            // Mux first, then Syncplay WS, then the legacy transport.
            val mux = muxTransport
            val ws = wsTransport
            when {
                mux != null -> mux.sendAudio(bytes, enc.frameSamples)
                ws != null -> ws.sendAudio(bytes, enc.frameSamples)
                else -> transport?.sendAudio(bytes, enc.frameSamples)
            }
            // Counts frames handed to a transport.
            sentFramesCount.incrementAndGet()
        }
        return true
    }

    fun pollMixedPcm(out: ShortArray): Int {
        // While deaf outside a mic test, any pending mix is discarded and nothing is returned.
        if (deaf.get() && !micTest.get()) {
            synchronized(mixLock) { mixBuf.fill(0); mixReady.set(false) }
            return 0
        }
        synchronized(mixLock) {
            val n = minOf(out.size, mixBuf.size)
            // Returns how many samples were copied, or 0 when no new frame is ready. Example: with
            // out of 480 and a 960-sample mix, 480 are copied and the rest is lost because the
            // buffer is zeroed.
            return if (mixReady.getAndSet(false)) {
                mixBuf.copyInto(out, 0, 0, n)
                mixBuf.fill(0)
                n
            } else 0
        }
    }

    private var inputGain = 1f

    private var outputGain = 1f

    fun setOutputGain(gain: Float) {
        outputGain = gain.coerceIn(0f, 2f)
    }

    fun setInputGain(gain: Float) {
        inputGain = gain.coerceIn(0f, 2f)
    }

    private fun applyInputGain(pcm: ShortArray): ShortArray {
        // Gain 1 returns the same array. Otherwise a new array is built with rounding and
        // clamping, e.g. 20000 at gain 2 becomes 32767.
        if (inputGain == 1f) return pcm
        return ShortArray(pcm.size) { i ->
            (pcm[i] * inputGain).roundToInt().coerceIn(-32768, 32767).toShort()
        }
    }

    private suspend fun ingestLoop(inbound: Channel<Triple<Long, Int, ByteArray>>) {
        while (scope.isActive) {
            // Ends once the channel is closed, because receiveCatching then yields null, or when
            // the scope is no longer active.
            val (sender, seq, frame) = inbound.receiveCatching().getOrNull() ?: break
            jitter.push(sender, seq, frame)
        }
    }

    private fun decoderFor(sender: Long, template: OpusCodec): OpusCodec =
        peerDecoders.getOrPut(sender) {
            // Built from the current encoder's bitrate, rate and channels, with FEC enabled.
            OpusCodec(template.baseBitrate, true, false, template.sampleRate, template.channels)
        }

    private suspend fun playbackLoop() {
        var floatMix = FloatArray(960)
        var lossFeedbackTick = 0
        // Absolute deadline with catch-up keeps the output cadence at real time.
        val catchupSlipNs = 40_000_000L // more than 2 frames late → resync instead of bursting to catch up
        var nextDeadlineNs = System.nanoTime()
        while (scope.isActive) {
            val now = System.nanoTime()
            // nextDeadlineNs is measured in System.nanoTime (monotonic), like `now`.
            if (now > nextDeadlineNs + catchupSlipNs) nextDeadlineNs = now
            // Example: waking 50 ms late exceeds the 40 ms slip, so the deadline restarts from
            // now. At 30 ms late it is kept, and the next wait clamps to 1 ms to catch up one
            // frame at a time.
            nextDeadlineNs += 20_000_000L

            val senders = jitter.primedSenders()
            if (senders.isEmpty()) {
                // No sender has buffered enough yet. The deadline is re-anchored so the first
                // frame after silence is not treated as late.
                audibleSenders.set(emptySet())
                delay(4)   // idle: re-check soon
                nextDeadlineNs = System.nanoTime()
                continue
            }
            // No encoder, e.g. after a failed connect, so the loop waits about one frame.
            val baseSenderCodec = codec ?: run {
                delay(20L)
                continue
            }
            // Mix length covers every channel, e.g. 960 samples times 2 channels gives 1920
            // floats.
            val mixLen = baseSenderCodec.frameSamples * baseSenderCodec.channels
            if (floatMix.size != mixLen) floatMix = FloatArray(mixLen)
            // Every 10 ticks, about 200 ms, the jitter buffer's loss figure is fed to the encoder.
            if (++lossFeedbackTick >= 10) {
                lossFeedbackTick = 0
                baseSenderCodec.updatePacketLoss(jitter.lossPercent())
            }
            if (deaf.get()) {
                audibleSenders.set(emptySet())
                lastRms.set(0.0)
                for (sid in senders) {
                    // While deaf, frames are still polled with decoders that return null. Buffers
                    // keep draining and nothing is decoded. A null poll result drops that sender's
                    // decoder (mute and volume stay).
                    val hit = jitter.poll(sid, { null }, { null }, { null })
                    if (hit == null) {
                        peerDecoders.remove(sid)
                    }
                }
                // Sleep until the next absolute deadline (clamp so a stall can't busy-loop).
                val wait = ((nextDeadlineNs - System.nanoTime()) / 1_000_000L).coerceIn(1L, 20L)
                delay(wait)
                continue
            }
            // Insertion order keeps the audible set in the order senders were polled.
            val audible = LinkedHashSet<Long>()
            floatMix.fill(0f)
            var contributors = 0
            var lastRemoteForTap = Long.MIN_VALUE
            for (sid in senders) {
                if (peerMuted[sid] == true) {
                    // The muted sender's frame is polled and thrown away so its buffer keeps
                    // draining.
                    val drop = jitter.poll(sid, { null }, { null }, { null })
                    if (drop == null) {
                        peerDecoders.remove(sid)
                    }
                    continue
                }
                val dec = decoderFor(sid, baseSenderCodec)
                // Passes decode, concealment and FEC lambdas; the jitter buffer chooses which one
                // runs for this tick.
                val hit = jitter.poll(
                    sid,
                    { dec.decode(it) },
                    { dec.decodePlc() },
                    { dec.decodeFec(it) },
                )
                // A null hit is treated as the sender having gone: a returning sender gets a fresh
                // decoder. Its mute and volume stay: the controller sets them by name only when the
                // room's voice peers change.
                if (hit == null) {
                    peerDecoders.remove(sid)
                    continue
                }
                val frame = hit.pcm
                lastRemoteForTap = sid
                lastSender.set(sid)
                val gain = peerGainFor(sid)

                // Audible tally reads the decoded frame in place.
                var sumSq = 0.0
                // Zero gain skips the sum, so a silenced peer is never counted audible.
                if (gain > 0f) {
                    for (s in frame) { val v = s.toDouble() * gain; sumSq += v * v }
                }
                val rms = kotlin.math.sqrt(sumSq / frame.size.coerceAtLeast(1))
                // Example: frame RMS 100 at gain 0.5 gives 50, below AUDIBLE_RMS 80. Concealed
                // frames are still mixed but never counted audible.
                if (!hit.concealed && rms >= AUDIBLE_RMS) audible.add(sid)

                limiter.accumulateFloat(floatMix, frame, gain)
                contributors++
            }
            audibleSenders.set(audible)
            // During a mic test, remote audio is decoded but not output, so the loopback alone
            // reaches mixBuf or the callback.
            if (contributors > 0 && !micTest.get()) {
                val mixed = limiter.limitToPcm16(floatMix, mixLen)
                val rms = VoicePcm.rms(mixed)
                lastRms.set(rms)
                receivedFrames.set(true)
                onRemotePcm?.invoke(lastRemoteForTap, mixed)
                if (onRemotePcm == null) {
                    // Takes the Mutex and then mixLock, the same order as each tick before it.
                    lock.withLock {
                        synchronized(mixLock) {
                            if (mixBuf.size < mixed.size) mixBuf = ShortArray(mixed.size)
                            val n = minOf(mixBuf.size, mixed.size)
                            mixed.copyInto(mixBuf, 0, 0, n)
                            mixReady.set(true)
                        }
                    }
                }
            }
            // Waits the rest of this 20 ms slot, clamped to 1..20 ms so a late tick still yields.
            val wait = ((nextDeadlineNs - System.nanoTime()) / 1_000_000L).coerceIn(1L, 20L)
            delay(wait)
        }
    }

    companion object {
        /**
         * Per-sender level, after gain, from which a sender counts as audible.
         */
        private const val AUDIBLE_RMS = 80.0
        /**
         * At most 64 inbound frames are queued before the oldest ones are dropped.
         */
        private const val INBOUND_CAP = 64
        /** VAD floor for Discord capture (-60 dBFS as linear RMS). */
        val DISCORD_VAD_RMS: Double = 32768.0 * 10.0.pow(-60.0 / 20.0)
        /** Speech threshold for legacy (non-Discord) lobbies. */
        const val LEGACY_SPEECH_RMS = 120.0
        const val DISCORD_BITRATE = 64_000
        /** Opus clock for Discord lobbies. */
        const val DISCORD_CLOCK = 48000
        const val DISCORD_CHANNELS = 1
        const val DISCORD_STEREO_CHANNELS = 2
        const val MIN_VOICE_BITRATE = 24_000
        const val MAX_VOICE_BITRATE = 128_000
        const val LEGACY_MAX_BITRATE = 64_000
        /** Server default cap; in Discord lobbies it is treated as no explicit policy. */
        const val SERVER_DEFAULT_MAX_BITRATE = 32_000
        const val STEREO_MIN_BITRATE = 32_000

        fun opusBitrate(seat: VoiceMediaParams): Int = opusBitrate(seat, MAX_VOICE_BITRATE)

        fun opusBitrate(seat: VoiceMediaParams, preferredBitrate: Int): Int {
            // Legacy example: maxBitrate 0 gives a 64_000 cap, so a preference of 128_000 yields
            // 64_000. A maxBitrate of 20_000 is raised to the 24_000 floor.
            val wanted = preferredBitrate.coerceIn(MIN_VOICE_BITRATE, MAX_VOICE_BITRATE)
            return if (seat.isDiscordLobby) {
                val cap = when {
                    // A missing cap or the server default counts as no policy, so Discord lobbies
                    // may go up to 128_000.
                    seat.maxBitrate <= 0 || seat.maxBitrate == SERVER_DEFAULT_MAX_BITRATE -> MAX_VOICE_BITRATE
                    else -> seat.maxBitrate.coerceIn(MIN_VOICE_BITRATE, MAX_VOICE_BITRATE)
                }
                min(wanted, cap).coerceIn(MIN_VOICE_BITRATE, MAX_VOICE_BITRATE)
            } else {
                val cap = if (seat.maxBitrate > 0) seat.maxBitrate else LEGACY_MAX_BITRATE
                min(wanted, cap).coerceIn(MIN_VOICE_BITRATE, LEGACY_MAX_BITRATE)
            }
        }

        fun opusClock(seat: VoiceMediaParams): Int =
            if (seat.isDiscordLobby) DISCORD_CLOCK else seat.clockRate

        fun opusChannels(seat: VoiceMediaParams): Int = opusChannels(seat, false)

        /** Desktop lobby: stereo only when negotiated bitrate is high enough, otherwise mono. */
        fun opusChannels(
            seat: VoiceMediaParams,
            preferredStereo: Boolean,
            negotiatedBitrate: Int = opusBitrate(seat, MAX_VOICE_BITRATE),
        ): Int =
            if (seat.isDiscordLobby) {
                // Example: stereo preferred at 24_000 gives 1 channel, at 32_000 gives 2.
                // Non-Discord seats ignore the preference and use the seat's channel count, at
                // least 1.
                if (preferredStereo && negotiatedBitrate >= STEREO_MIN_BITRATE) DISCORD_STEREO_CHANNELS else DISCORD_CHANNELS
            } else seat.channels.coerceAtLeast(1)

        /**
         * Each connect gets a new bounded channel that drops the oldest frame when full instead of
         * suspending the sender.
         */
        private fun boundedInbound(): Channel<Triple<Long, Int, ByteArray>> =
            Channel(INBOUND_CAP, BufferOverflow.DROP_OLDEST)
    }
}
