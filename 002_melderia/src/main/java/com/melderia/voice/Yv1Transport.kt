package com.melderia.voice

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * YV1 voice transport — UDP preferred, certificate-pinned TLS-over-TCP fallback.
 *
 * UDP is tried first; when no inbound frame arrives within [UDP_FALLBACK_MS],
 * the transport opens a TLS-TCP channel and uses it as the data carrier.
 *
 * TLS pinning: the SHA-256 fingerprint of the peer's leaf certificate DER is
 * compared (case-insensitive) against the expected fingerprint. The pin is the
 * trust anchor; only a fingerprint mismatch is rejected. If no fingerprint was
 * supplied, the fallback fails closed rather than connecting with an unpinned
 * socket.
 *
 * Data frames:  UDP  — one sealed YV1 packet per datagram.
 *               TCP  — `[2-byte big-endian length][packet]` frames over the
 *                      TLS stream.
 */
class Yv1Transport(
    private val host: String,
    private val udpPort: Int,
    private val tcpPort: Int,
    private val token: Long,
    private val key: ByteArray,
    private val fingerprintHex: String,
    private val scope: CoroutineScope,
    /** Skip UDP entirely and open the TLS-TCP channel immediately. */
    private val forceTcp: Boolean = false,
    /** Called on a reader thread for every decrypted inbound audio frame. */
    private val onAudio: (sender: Long, opus: ByteArray, sequence: Int, timestamp: Int) -> Unit,
) {
    /**
     * The sequence starts at a random value rather than zero; every sealed packet, including
     * keepalives and the bye, takes the next number.
     */
    private val seq = AtomicInteger((Math.random() * Int.MAX_VALUE).toInt())
    private val timestampSamples = AtomicInteger(0)
    private val closed = AtomicBoolean(false)
    private val receivedAny = AtomicBoolean(false)
    private val useTcp = AtomicBoolean(false)

    private val sendLock = Mutex() // serialize socket writes

    private var udp: DatagramSocket? = null
    private var udpAddress: InetAddress? = null
    private var tcpSocket: SSLSocket? = null
    private var tcpOut: DataOutputStream? = null

    private val jobs = mutableListOf<Job>()

    /** True once the TCP fallback channel is the carrier for data. */
    val usingTcp: Boolean get() = useTcp.get()

    /** True once any valid inbound frame was received. */
    val receivedInbound: Boolean get() = receivedAny.get()

    suspend fun start(): Boolean = withContext(Dispatchers.IO) {
        if (closed.get()) return@withContext false
        val addr = runCatching { InetAddress.getByName(host) }.getOrNull() ?: return@withContext false
        udpAddress = addr

        if (forceTcp) {
            openTcpFallback()
            if (!useTcp.get()) return@withContext false
            // Keep the TLS-TCP path warm; it is the data carrier.
            jobs += scope.launch {
                while (isActive && !closed.get()) {
                    delay(5_000)
                    sendKeepalive()
                }
            }
            return@withContext true
        }

        // A timeout of 0 means receive blocks with no limit. Closing the socket is what makes
        // receive throw, which ends the receive loop.
        val sock = DatagramSocket().apply { soTimeout = 0 }
        udp = sock
        jobs += scope.launch(Dispatchers.IO) { udpReceiveLoop(sock) }

        // Prime + keepalive over UDP.
        sendKeepalive()
        jobs += scope.launch {
            while (isActive && !closed.get()) {
                delay(5_000)
                sendKeepalive()
            }
        }

        // If nothing inbound arrives within UDP_FALLBACK_MS, open the TLS-TCP channel.
        jobs += scope.launch {
            delay(UDP_FALLBACK_MS)
            if (!closed.get() && !receivedAny.get()) {
                openTcpFallback()
            }
        }
        true
    }

    fun close() {
        // compareAndSet makes close run only once, even when called from several threads.
        if (!closed.compareAndSet(false, true)) return
        jobs.forEach { it.cancel() }
        jobs.clear()
        // The bye is sent before the sockets are closed so it can still go out. It does not take
        // sendLock.
        runCatching { sendBye() }
        runCatching { udp?.close() }
        udp = null
        runCatching { tcpSocket?.close() }
        tcpSocket = null
        tcpOut = null
    }

    /** Send one Opus frame. Encryption + seq/timestamp are assigned here. */
    suspend fun sendAudio(opus: ByteArray, frameSamples: Int = 960) {
        if (opus.isEmpty() || closed.get()) return
        // getAndAdd returns the value before adding, so the first frame carries timestamp 0 and
        // the next carries 960 with the default frame size.
        val ts = timestampSamples.getAndAdd(frameSamples)
        send(1, opus, ts)
    }

    private suspend fun sendKeepalive() {
        // A keepalive reads the current timestamp without advancing it, so it never shifts audio
        // timestamps.
        try {
            send(2, byteArrayOf(0x00), timestampSamples.get())
        } catch (_: IOException) {
            // A failed keepalive write is dropped; the next tick tries again.
        }
    }

    private fun sendBye() {
        val packet = Yv1Packet.seal(
            key, 3, token, 0L, seq.getAndIncrement(), timestampSamples.get(), ByteArray(0)
        ) ?: return
        if (useTcp.get()) runCatching { writeTcp(packet) } else runCatching { writeUdp(packet) }
    }

    private suspend fun send(type: Byte, plain: ByteArray, timestamp: Int) {
        // A packet that fails to seal is dropped silently, but its sequence number is already used
        // up.
        val packet = Yv1Packet.seal(key, type, token, 0L, seq.getAndIncrement(), timestamp, plain) ?: return
        sendLock.withLock {
            // This re-check runs under the lock, so a send that was waiting for the lock is
            // dropped once close has begun.
            if (closed.get()) return
            if (useTcp.get()) {
                withContext(Dispatchers.IO) { writeTcp(packet) }
            } else {
                withContext(Dispatchers.IO) { writeUdp(packet) }
            }
        }
    }

    private fun writeUdp(packet: ByteArray) {
        val sock = udp ?: return
        val addr = udpAddress ?: return
        sock.send(DatagramPacket(packet, packet.size, addr, udpPort))
    }

    private fun writeTcp(packet: ByteArray) {
        val out = tcpOut ?: return
        // These bounds match the reader's check at the other end. Anything outside them is dropped
        // rather than framed, and 1200 fits well within the 2-byte length.
        if (packet.size !in 56..1200) return
        out.writeShort(packet.size)
        out.write(packet)
        out.flush()
    }

    private fun udpReceiveLoop(sock: DatagramSocket) {
        val buf = ByteArray(1200)
        while (!closed.get() && !sock.isClosed) {
            try {
                val p = DatagramPacket(buf, buf.size)
                sock.receive(p)
                // The buffer is reused for every datagram, so each packet is copied out at its
                // received length before handling.
                handlePacket(buf.copyOf(p.length))
            } catch (_: Exception) {
                // Errors while the socket is open are swallowed and the loop keeps receiving. Only
                // close ends it.
                if (closed.get() || sock.isClosed) break
            }
        }
    }

    private fun handlePacket(raw: ByteArray) {
        val packet = Yv1Packet.open(key, raw) ?: return
        // This flag is set only after a packet opens successfully, so junk datagrams do not stop
        // the TCP fallback from starting.
        receivedAny.set(true)
        if (packet.type.toInt() == 1 && packet.plain.isNotEmpty()) {
            onAudio(packet.sender, packet.plain, packet.sequence, packet.timestamp)
        }
    }

    private suspend fun openTcpFallback(): Unit = withContext(Dispatchers.IO) {
        // This guard prevents a second TLS channel when forceTcp and the timer both try to open
        // one.
        if (closed.get() || useTcp.get()) return@withContext
        val factory = pinnedSocketFactory(fingerprintHex) ?: return@withContext
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(host, tcpPort), 5_000)
            // The last argument is true, so closing the TLS socket also closes the underlying TCP
            // socket.
            val ssl = factory.createSocket(socket, host, tcpPort, true) as SSLSocket
            ssl.useClientMode = true
            ssl.startHandshake()
            // Self-pinned belt-and-braces: the factory already enforced the pin,
            // but re-verify the leaf fingerprint from the established session.
            val leaf = ssl.session.peerCertificates.firstOrNull() as? X509Certificate
            if (leaf == null || !fingerprintMatches(leaf, fingerprintHex)) {
                ssl.close()
                return@withContext
            }
            tcpSocket = ssl
            if (closed.get()) {
                ssl.close()
                return@withContext
            }
            tcpOut = DataOutputStream(ssl.outputStream)
            // tcpOut is assigned before this flag flips, so a send that sees TCP selected finds
            // the stream ready.
            useTcp.set(true)
            jobs += scope.launch(Dispatchers.IO) { tcpReceiveLoop(ssl) }
            sendKeepalive()
        } catch (_: Exception) {
            // On any failure useTcp stays false, and traffic keeps going over UDP.
            runCatching { socket.close() }
        }
    }

    private fun tcpReceiveLoop(ssl: SSLSocket) {
        val input = DataInputStream(ssl.inputStream)
        while (!closed.get() && !ssl.isClosed) {
            try {
                val length = input.readUnsignedShort()
                // A length outside 56..1200 means the stream can no longer be framed, so the
                // reader stops.
                if (length < 56 || length > 1200) break
                val buf = ByteArray(length)
                input.readFully(buf)
                handlePacket(buf)
            } catch (_: Exception) {
                // Any read error ends the reader, but useTcp stays true, so sends keep using TCP.
                break
            }
        }
    }

    companion object {
        /** UDP-first, then TLS-TCP fallback after this many ms with no inbound frame. */
        const val UDP_FALLBACK_MS = 3_000L

        /**
         * Hex (lowercase, no separators) SHA-256 of the peer leaf certificate DER,
         * compared case-insensitively against [expectedHex].
         */
        fun fingerprintMatches(cert: X509Certificate, expectedHex: String): Boolean {
            val digest = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
            val hex = digest.joinToString("") { "%02x".format(it) }
            // The expected pin may have surrounding whitespace and letters in either case.
            return hex.equals(expectedHex.trim().lowercase(Locale.ROOT), ignoreCase = false) ||
                hex.equals(expectedHex.trim(), ignoreCase = true)
        }

        /**
         * Builds an [SSLSocketFactory] that trusts only a server whose leaf
         * certificate SHA-256 matches [expectedFingerprint]. Fails closed (returns
         * null) when no fingerprint is supplied so an empty pin can never silently
         * degrade to an unpinned connection.
         */
        fun pinnedSocketFactory(expectedFingerprint: String): SSLSocketFactory? {
            // A blank pin yields no factory, so openTcpFallback returns without connecting.
            if (expectedFingerprint.isBlank()) return null
            val trust = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                    val leaf = chain?.firstOrNull() ?: throw SSLException("no certificate")
                    if (!fingerprintMatches(leaf, expectedFingerprint)) {
                        throw SSLException("voice certificate fingerprint mismatch")
                    }
                }
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(null, arrayOf(trust), SecureRandom())
            return ctx.socketFactory
        }
    }
}
