package com.melderia.voice

import com.melderia.DeviceKind
import com.melderia.data.AppSettings
import com.melderia.data.VoiceTalkMode
import com.melderia.data.desktopSettingsStore
import com.melderia.sync.SyncController
import com.melderia.sync.SyncplayServers
import com.melderia.sync.await
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.SyncplayConfig
import com.melderia.syncplay.SyncplayVoiceMux
import com.melderia.syncplay.VoiceMediaParams
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

/** Voice rules that need no voice server: sealing, the jitter buffer, the mix, talking; and a plain Syncplay server. */
class VoiceRulesTest {
    @TempDir
    lateinit var dir: File

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val key = ByteArray(32) { it.toByte() }
    private val token = 0x0123456789abcdefL

    @AfterEach
    fun stop() = scope.cancel()

    // --- YV1 packets ---

    @Test
    fun yv1OpensWhatItSealedAndRefusesATamperedPacket() {
        val packet = Yv1Packet.seal(key, Yv1Packet.TYPE_AUDIO, token, 7L, 42, 960, byteArrayOf(1, 2, 3))!!
        val opened = Yv1Packet.open(key, packet)!!
        assertEquals(listOf(1L, 7L, 42L, 960L), listOf(opened.type.toLong(), opened.sender, opened.sequence.toLong(), opened.timestamp.toLong()))
        assertEquals(listOf<Byte>(1, 2, 3), opened.plain.toList())
        // The header is authenticated: a changed sender, a changed body or another key opens nothing.
        assertNull(Yv1Packet.open(key, packet.copyOf().also { it[12] = (it[12] + 1).toByte() }))
        assertNull(Yv1Packet.open(key, packet.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }))
        assertNull(Yv1Packet.open(ByteArray(32), packet))
        assertEquals(token, Yv1Packet.parseTokenHex("0123456789abcdef"))
        assertNull(Yv1Packet.parseTokenHex("0123456789ABCDEF"))
        assertNull(Yv1Packet.decodeKeyBase64(Base64.getEncoder().encodeToString(ByteArray(16))))
    }

    // --- Jitter buffer ---

    @Test
    fun jitterBufferPlaysInOrderDropsLatePacketsAndConcealsALoss() {
        val jitter = VoiceJitterBuffer()
        val decoded = ArrayList<Int>()
        val fecFrom = ArrayList<Int>()
        fun poll() = jitter.poll(1L, { decoded += it[0].toInt(); ShortArray(960) { 1000 } }, { null }, { fecFrom += it[0].toInt(); ShortArray(960) { 900 } })
        jitter.push(1L, 11, byteArrayOf(11))
        assertTrue(jitter.primedSenders().isEmpty(), "one packet does not start playback")
        jitter.push(1L, 10, byteArrayOf(10))
        assertEquals(listOf(1L), jitter.primedSenders())
        assertFalse(poll()!!.concealed)
        jitter.push(1L, 9, byteArrayOf(9))
        poll()
        assertEquals(listOf(10, 11), decoded, "in sequence order; 9 came too late")
        jitter.push(1L, 13, byteArrayOf(13))
        assertTrue(poll()!!.concealed, "12 is lost")
        assertEquals(listOf(13), fecFrom, "12 is rebuilt from 13's redundancy")
        poll()
        assertEquals(listOf(10, 11, 13), decoded)
    }

    // --- Mix limiter ---

    @Test
    fun mixStaysUnderTheCeilingAndLeavesQuietVoicesAlone() {
        val limiter = VoiceLimiter()
        val loud = tone(0, 30000)
        var peak = 0
        repeat(5) {
            val out = limiter.mixAndLimit(listOf(loud to 1f, loud to 1f), 960)
            peak = maxOf(peak, out.maxOf { abs(it.toInt()) })
        }
        assertTrue(peak <= limiter.ceilingPcm16 && peak > limiter.ceilingPcm16 * 8 / 10, "peak $peak")
        val quiet = VoiceLimiter()
        val out = quiet.mixAndLimit(listOf(ShortArray(960) { 500 } to 1f, ShortArray(960) { 300 } to 1f, ShortArray(960) { 400 } to 0.5f), 960)
        assertEquals(0, out[0].toInt(), "the look-ahead delays the mix")
        assertEquals(1000, out[quiet.lookAheadSamples].toInt())
    }

    @Test
    fun theMixResampledFrameByFrameForA44100HzLineHasNoGaps() {
        // The mix pump hands a 44.1 kHz output line 48 kHz frames one at a time.
        val whole = StreamingResampler(48000, 44100).push(ShortArray(50 * 960) { tone(it / 960, 10000)[it % 960] })
        val framed = StreamingResampler(48000, 44100).let { r -> (0 until 50).flatMap { r.push(tone(it, 10000)).toList() } }
        assertTrue(abs(whole.size - framed.size) <= 1, "${whole.size} and ${framed.size} samples")
        val worst = (0 until minOf(whole.size, framed.size)).maxOf { abs(whole[it] - framed[it]) }
        assertTrue(worst <= 2, "framed output differs by up to $worst")
    }

    // --- Talk modes ---

    @Test
    fun talkModesDecideWhenTheMicSends() = runBlocking {
        val controller = VoiceController(SyncController(scope, { null }, { _, _ -> false }), desktopSettingsStore(dir, scope), scope,
            NullVoiceEngine(), deviceKind = { DeviceKind.DESKTOP })
        val ptt = AppSettings(voiceTalkMode = VoiceTalkMode.PUSH_TO_TALK)
        assertEquals(VoiceTalkMode.PUSH_TO_TALK, controller.effectiveTalkMode(ptt))
        val tv = VoiceController(SyncController(scope, { null }, { _, _ -> false }), desktopSettingsStore(File(dir, "tv"), scope), scope,
            NullVoiceEngine(), deviceKind = { DeviceKind.TV })
        assertEquals(VoiceTalkMode.TOGGLE, tv.effectiveTalkMode(ptt))

        val open = VoiceUiState(available = true, connection = VoiceConnection.CONNECTED, capture = VoiceCaptureKind.OPEN)
        assertEquals("Mic on", open.micControlLabel())
        assertEquals("Mic muted", open.copy(selfMuted = true).micControlLabel())
        assertEquals("Mic off", open.copy(talkMode = VoiceTalkMode.TOGGLE).micControlLabel())
        assertEquals("Mic on", open.copy(talkMode = VoiceTalkMode.TOGGLE, talking = true).micControlLabel())
        assertEquals("Hold to talk", voiceBanner(open.copy(talkMode = VoiceTalkMode.PUSH_TO_TALK)))
        assertFalse(open.copy(capture = VoiceCaptureKind.NONE).showMicButton, "no microphone: listen only")

        // The session behind them: it sends while transmitting (open mic, a latched toggle, a held
        // key), and nothing while muted or once the key is let go.
        val mux = FakeMux()
        val session = VoiceMediaSession(scope)
        assertTrue(session.connect(seat(mux)))
        session.setNoiseSuppression(false)
        suspend fun sent(): Int {
            val before = mux.audio(key).size
            repeat(5) { session.offerCapturePcm(tone(it, 8000)) }
            return mux.audio(key).size - before
        }
        assertEquals(0, sent())
        session.setTransmitting(true)
        assertEquals(5, sent())
        assertTrue(session.capturingSpeech())
        session.setSelfMuted(true)
        assertEquals(0, sent())
        session.setSelfMuted(false)
        session.setTransmitting(true)
        assertEquals(5, sent())
        session.setTransmitting(false)
        assertEquals(0, sent())
        assertTrue(mux.audio(key).all { it.sender == 0L && it.type == Yv1Packet.TYPE_AUDIO })
        session.disconnect()
    }

    @Test
    fun sessionPlaysAPeerFromTheSyncplayMuxAndIgnoresTamperedPackets() = runBlocking {
        val mux = FakeMux()
        val session = VoiceMediaSession(scope)
        assertTrue(session.connect(seat(mux)))
        val bad = Yv1Packet.seal(key, Yv1Packet.TYPE_AUDIO, token, 5L, 1, 0, byteArrayOf(1))!!.also { it[20]++ }
        mux.listener!!(bad)
        assertFalse(session.receivedInbound)
        val encoder = OpusCodec(64_000, true, false, 48000, 1)
        for (i in 0 until 25) mux.listener!!(Yv1Packet.seal(key, Yv1Packet.TYPE_AUDIO, token, 9L, 100 + i, i * 960, encoder.encode(tone(i, 8000))!!)!!)
        val out = ShortArray(960)
        var heard = false
        var played = false
        await {
            heard = heard || 9L in session.audibleSenderIds()
            played = played || (session.pollMixedPcm(out) > 0 && out.any { it.toInt() != 0 })
            heard && played
        }
        assertTrue(session.receivedInbound)
        assertEquals("c9", senderParticipantId(9L))
        assertEquals(9L, participantSenderId("c9"))
        session.disconnect()
    }

    // --- A plain Syncplay server ---

    @Test
    fun onAPlainSyncplayServerTheRoomHasNoVoiceAndNothingOfVoiceIsSent() {
        SyncplayServers().use { servers ->
            RecordingProxy(servers.start()).use { proxy ->
                val sync = SyncController(scope, { null }, { _, _ -> true })
                val voice = VoiceController(sync, desktopSettingsStore(dir, scope), scope, NullVoiceEngine(), deviceKind = { DeviceKind.DESKTOP })
                sync.connect(SyncplayConfig("127.0.0.1", proxy.port, "gus", "quiet"))
                await { sync.room.value.status == ConnectionStatus.CONNECTED && sync.room.value.me != null }
                val client = sync.client!!
                client.joinVoice(1, true)
                client.leaveVoice()
                client.sendVoiceActivity(true)
                assertNull(client.voiceMux())
                voice.join()
                sync.sendChat("still here")
                await { sync.messages.value.any { it.from == "gus" && it.text == "still here" } }

                val room = sync.room.value
                assertEquals(ConnectionStatus.CONNECTED, room.status)
                assertNull(room.yarmiplay.voice)
                assertFalse(room.yarmiplay.voiceAvailable)
                val ui = voice.ui.value
                assertFalse(ui.available)
                assertFalse(ui.showUi)
                assertEquals(VoiceConnection.OFF, ui.connection)
                assertNull(voiceBanner(ui))
                val sent = proxy.sent()
                assertTrue(sent.decodeToString().contains("still here"))
                assertFalse(sent.decodeToString().contains("Yarmiplay"))
                assertFalse(sent.contains(0x1E.toByte()))
                sync.disconnect()
            }
        }
    }

    private fun tone(frame: Int, amplitude: Int) =
        ShortArray(960) { (amplitude * sin(2 * PI * 440 * (frame * 960 + it) / 48000)).toInt().toShort() }

    private fun seat(mux: SyncplayVoiceMux) = VoiceMediaParams(
        host = "127.0.0.1", token = "0123456789abcdef", key = Base64.getEncoder().encodeToString(key), provider = "",
        appId = "", lobbyId = "", lobbySecret = "", udpPort = 0, tcpPort = 0, fingerprint = "", wsPath = "",
        maxBitrate = 64_000, fec = true, dtx = false, clockRate = 48000, channels = 1, ptimeMs = 20,
        syncplayPort = 0, secure = false, syncplayMux = true, muxPackets = mux,
    )

    /** The Syncplay connection's voice records, kept instead of sent. */
    private class FakeMux : SyncplayVoiceMux {
        val sent = CopyOnWriteArrayList<ByteArray>()
        @Volatile var listener: ((ByteArray) -> Unit)? = null
        override fun setOnPacket(listener: ((ByteArray) -> Unit)?) { this.listener = listener }
        override fun send(packet: ByteArray) { sent += packet }
        fun audio(key: ByteArray) = sent.mapNotNull { Yv1Packet.open(key, it) }.filter { it.type == Yv1Packet.TYPE_AUDIO }
    }

    /** Passes one connection through to a server and keeps what the client sent. */
    private class RecordingProxy(target: Int) : AutoCloseable {
        private val listen = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        private val fromClient = ByteArrayOutputStream()
        val port = listen.localPort

        init {
            thread(isDaemon = true) {
                while (true) {
                    val client = runCatching { listen.accept() }.getOrNull() ?: break
                    val server = Socket("127.0.0.1", target)
                    thread(isDaemon = true) { pump(client.getInputStream(), server.getOutputStream(), fromClient) }
                    thread(isDaemon = true) { pump(server.getInputStream(), client.getOutputStream(), null) }
                }
            }
        }

        fun sent(): ByteArray = synchronized(fromClient) { fromClient.toByteArray() }

        override fun close() = listen.close()

        private fun pump(input: InputStream, output: OutputStream, keep: ByteArrayOutputStream?) = runCatching {
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                if (keep != null) synchronized(keep) { keep.write(buf, 0, n) }
                output.write(buf, 0, n)
                output.flush()
            }
            output.close()
        }
    }
}
