/*
 * Carries sealed YV1 packets over an OkHttp WebSocket. start opens the socket, waits for it to
 * open and then launches a keepalive loop. sendAudio seals Opus frames, and incoming binary
 * messages are opened with the same key, with audio passed to onAudio. close runs once, sending a
 * bye before the close frame. The closed flag is shared by every path and stops both sending and
 * receiving once set.
 */
package com.melderia.voice

import com.melderia.media.SharedHttp
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * YV1 voice packets as binary WebSocket messages on the Syncplay port
 * (ws[s]://host:port[wsPath]?token=[mediaWsUrlAuth]), one sealed packet a message, with a
 * keepalive every 5 s.
 */
class Yv1WsTransport(
    private val host: String,
    private val wsPort: Int,
    private val secure: Boolean,
    private val wsPath: String,
    private val mediaWsUrlAuth: String,
    private val sessionToken: Long,
    private val keyBytes: ByteArray,
    private val scope: CoroutineScope,
    private val onAudio: (sender: Long, opus: ByteArray, sequence: Int, timestamp: Int) -> Unit,
) {
    /**
     * Starts at a random non-negative value; every sealed packet (keepalive, audio or bye) takes
     * the next number.
     */
    private val seq = AtomicInteger((Math.random() * Int.MAX_VALUE).toInt())
    /**
     * Counted in samples: each audio frame advances it by frameSamples, so with 960 the third
     * frame carries 1920. Keepalive and bye reuse the current value without advancing it.
     */
    private val timestampSamples = AtomicInteger(0)
    private val closed = AtomicBoolean(false)
    private val receivedAny = AtomicBoolean(false)
    private var socket: WebSocket? = null
    private var keepaliveJob: Job? = null

    /**
     * True once any message has opened with the key, keepalives included.
     */
    val receivedInbound: Boolean get() = receivedAny.get()

    /** Opens the WebSocket; false when it does not open within [OPEN_TIMEOUT_MS]. */
    suspend fun start(): Boolean {
        if (closed.get()) return false
        // A path given as "voice" becomes "/voice".
        val path = if (wsPath.startsWith("/")) wsPath else "/$wsPath"
        // HttpUrl parses only http and https, and OkHttp's newWebSocket takes such URLs for the
        // WebSocket handshake. A host or port that doesn't parse makes start return false.
        val url = "${if (secure) "https" else "http"}://$host:$wsPort$path".toHttpUrlOrNull()
            ?.newBuilder()?.addQueryParameter("token", mediaWsUrlAuth)?.build() ?: return false
        // Completed by whichever of open, failure or close comes first; later complete calls are
        // ignored.
        val opened = CompletableDeferred<Boolean>()
        val ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { opened.complete(true) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = handlePacket(bytes.toByteArray())
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { opened.complete(false) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { opened.complete(false) }
        })
        socket = ws
        // A timeout gives null and a failure gives false; both cancel the socket and clear it.
        if (withTimeoutOrNull(OPEN_TIMEOUT_MS) { opened.await() } != true) {
            ws.cancel()
            socket = null
            return false
        }
        keepaliveJob = scope.launch {
            while (isActive && !closed.get()) {
                delay(5000)
                send(Yv1Packet.TYPE_KEEPALIVE, byteArrayOf(0), timestampSamples.get())
            }
        }
        println("Yv1WsTransport open ok (Syncplay port $wsPort)")
        return true
    }

    fun close() {
        // compareAndSet makes every call after the first return at once.
        if (!closed.compareAndSet(false, true)) return
        keepaliveJob?.cancel()
        keepaliveJob = null
        val ws = socket ?: return
        Yv1Packet.seal(keyBytes, Yv1Packet.TYPE_BYE, sessionToken, 0L, seq.getAndIncrement(), timestampSamples.get(), ByteArray(0))
            ?.let { ws.send(it.toByteString()) }
        ws.close(1000, null)
        socket = null
    }

    suspend fun sendAudio(opus: ByteArray, frameSamples: Int = 960) {
        if (opus.isEmpty() || closed.get()) return
        send(Yv1Packet.TYPE_AUDIO, opus, timestampSamples.getAndAdd(frameSamples))
    }

    private fun send(type: Byte, plain: ByteArray, timestamp: Int) {
        // A null from seal drops the packet, but its sequence number is still used up.
        val packet = Yv1Packet.seal(keyBytes, type, sessionToken, 0L, seq.getAndIncrement(), timestamp, plain) ?: return
        if (!closed.get()) socket?.send(packet.toByteString())
    }

    private fun handlePacket(raw: ByteArray) {
        if (closed.get()) return
        val opened = Yv1Packet.open(keyBytes, raw) ?: return
        receivedAny.set(true)
        // Keepalives and empty audio count for receivedInbound but are not delivered.
        if (opened.type == Yv1Packet.TYPE_AUDIO && opened.plain.isNotEmpty()) {
            onAudio(opened.sender, opened.plain, opened.sequence, opened.timestamp)
        }
    }

    private companion object {
        const val OPEN_TIMEOUT_MS = 5_000L
        val client: OkHttpClient = SharedHttp.base.newBuilder().connectTimeout(5, TimeUnit.SECONDS).build()
    }
}
