/*
 * Sends Opus frames over a SyncplayVoiceMux as sealed YV1 packets and hands decrypted inbound
 * audio to onAudio. start registers handlePacket as the mux callback and launches a five-second
 * keepalive loop. Audio, keepalive and bye share one sequence counter and one sample timestamp.
 * close shuts everything down once and sends a final bye.
 */
package com.melderia.voice

import com.melderia.syncplay.SyncplayVoiceMux
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * YV1 voice packets carried over the Syncplay mux, with a periodic keepalive.
 */
class Yv1MuxTransport(
    private val mux: SyncplayVoiceMux,
    private val token: Long,
    private val key: ByteArray,
    private val scope: CoroutineScope,
    private val onAudio: (fromUuid: Long, opus: ByteArray, sequence: Int, timestamp: Int) -> Unit
) {
    /**
     * Starts at a random value below Int.MAX_VALUE; every sealed packet of any type takes the next
     * number.
     */
    private val seq = AtomicInteger((Math.random() * Int.MAX_VALUE).toInt())
    private val timestampSamples = AtomicInteger(0)
    private val closed = AtomicBoolean(false)
    private val receivedAny = AtomicBoolean(false)
    private val sendLock = Mutex()
    private var keepaliveJob: Job? = null

    val receivedInbound: Boolean get() = receivedAny.get()

    fun start(): Boolean {
        if (closed.get()) return false
        mux.setOnPacket { packet -> handlePacket(packet) }
        keepaliveJob = scope.launch {
            while (isActive && !closed.get()) {
                delay(5000)
                // delay comes first, so the first keepalive goes out five seconds after start;
                // runCatching keeps one failed send from ending the loop.
                runCatching { sendKeepalive() }
            }
        }
        System.out.println("Yv1MuxTransport open ok (Syncplay mux)")
        return true
    }

    fun close() {
        // compareAndSet makes repeated or concurrent calls do the teardown only once.
        if (!closed.compareAndSet(false, true)) return
        keepaliveJob?.cancel()
        keepaliveJob = null
        mux.setOnPacket(null)
        runCatching { sendBye() }
    }

    suspend fun sendAudio(opus: ByteArray, frameSamples: Int = 960) {
        if (opus.isEmpty() || closed.get()) return
        // Each frame gets the count before its own samples, so two 960-sample frames carry 0 and
        // 960.
        val ts = timestampSamples.getAndAdd(frameSamples)
        send(Yv1Packet.TYPE_AUDIO, opus, ts)
    }

    private suspend fun sendKeepalive() {
        send(Yv1Packet.TYPE_KEEPALIVE, byteArrayOf(0), timestampSamples.get())
    }

    private fun sendBye() {
        val packet = Yv1Packet.seal(key, Yv1Packet.TYPE_BYE, token, 0L, seq.getAndIncrement(), timestampSamples.get(), ByteArray(0)) ?: return
        mux.send(packet)
    }

    private suspend fun send(type: Byte, plain: ByteArray, timestamp: Int) {
        // Sender id is 0 for every packet this class seals; sealing happens outside the lock, and
        // the closed check inside it drops packets that finish after close.
        val packet = Yv1Packet.seal(key, type, token, 0L, seq.getAndIncrement(), timestamp, plain) ?: return
        sendLock.withLock {
            if (!closed.get()) mux.send(packet)
        }
    }

    private fun handlePacket(raw: ByteArray) {
        if (closed.get()) return
        val opened = Yv1Packet.open(key, raw) ?: run {
            return
        }
        receivedAny.set(true)
        // Keepalive and bye still set receivedAny above but never reach onAudio.
        if (opened.type == Yv1Packet.TYPE_AUDIO && opened.plain.isNotEmpty()) {
            onAudio(opened.sender, opened.plain, opened.sequence, opened.timestamp)
        }
    }
}
