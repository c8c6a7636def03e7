/*
 * Starts a local Python room server once for the class and runs full program instances against it
 * to check voice end to end: joining, a tone reaching the other member, muting, a per-peer volume
 * that survives a restart, the mic test loopback and listen-only mode. Each member gets its own
 * coroutine scope and a headless mpv player, kept in maps so stop() can close whatever a test left
 * open. Audio goes in through the capture hook and comes out of the mixed PCM, both reached by
 * reflection into the controller's engine. All tests share one server and one directory but use
 * different rooms.
 */
package com.melderia.voice

import com.melderia.AppContainer
import com.melderia.containerAt
import com.melderia.player.MpvPlayer
import com.melderia.sync.await
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.SyncplayConfig
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir

/**
 * Room voice between two programs through the stand-in of stubs/roomserver.py. This machine has no
 * sound device: a tone goes straight into alice's capture, and bob's mix is read from his session.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class VoiceTest {
    /**
     * With one instance per class, every test shares this directory, so member names carry the
     * room to keep each program's settings apart.
     */
    @TempDir(cleanup = CleanupMode.NEVER)
    lateinit var dir: File

    private val scopes = HashMap<AppContainer, CoroutineScope>()
    private val players = HashMap<AppContainer, MpvPlayer>()
    /**
     * The sync port is picked once, when the instance is built, and handed to the server on its
     * first start.
     */
    private val port = free()
    /**
     * Lazy, so the server process starts on the first member() call and only once for the class.
     */
    private val server by lazy {
        // Debian's python3 with python3-cryptography (AES-GCM); the stand-in approves every new device.
        ProcessBuilder("/usr/bin/python3", "stubs/roomserver.py", "--port", "$port", "--http-port", "${free()}",
            "--devices", File(dir, "devices.txt").path).redirectErrorStream(true).start().also { process ->
            val lines = process.inputStream.bufferedReader()
            // Blocks until the first output line; a null line from an exited process also fails
            // this check.
            check(lines.readLine()?.startsWith("listening") == true) { "the stand-in did not start" }
            // Drains the merged output so the pipe never fills, and answers each approve? prompt
            // with y; as a daemon it does not hold the JVM open.
            thread(isDaemon = true) {
                lines.forEachLine { if (it.startsWith("approve?")) process.outputStream.apply { write("y\n".toByteArray()); flush() } }
            }
        }
    }

    @AfterAll
    fun stop() {
        // Copies the keys first because close() removes entries from scopes while this loop runs.
        scopes.keys.toList().forEach(::close)
        server.destroy()
    }

    /**
     * Port 0 lets the OS pick a free port; use closes the socket once its number is read.
     */
    private fun free() = ServerSocket(0).use { it.localPort }

    /** A program whose settings stay in dir/[name], in [room] of the stand-in with an approved device. */
    private fun member(name: String, room: String): AppContainer {
        // Touching the lazy property starts the server if it is not running yet.
        server
        // SupervisorJob keeps one failed child coroutine from cancelling the rest of this member's
        // work.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Null video and audio outputs and no hardware decoding let mpv run with no display or
        // sound device.
        val player = MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no"))
        val c = containerAt(File(dir, name), scope, player)
        scopes[c] = scope
        players[c] = player
        c.sync.connect(SyncplayConfig("127.0.0.1", port, name, room, useTls = false))
        // Waits both for the room to report CONNECTED and for the client's session to exist, since
        // the voice steps in later calls need both.
        await { c.sync.room.value.status == ConnectionStatus.CONNECTED && c.sync.client?.session?.value != null }
        return c
    }

    private fun close(c: AppContainer) {
        c.sync.disconnect()
        scopes.remove(c)?.cancel()
        // Removing from both maps makes a second close of the same container skip the cancel and
        // the player close.
        players.remove(c)?.close()
    }

    /** alice and bob in [room], both in its voice (which waits for a second viewer). */
    private fun pair(room: String): Pair<AppContainer, AppContainer> {
        val alice = member("alice-$room", room)
        val bob = member("bob-$room", room)
        // Peers include the member itself, as the first test shows, so a size of 2 means each side
        // sees both.
        await { listOf(alice, bob).all { it.voice.ui.value.connection == VoiceConnection.CONNECTED && it.voice.ui.value.peers.size == 2 } }
        return alice to bob
    }

    /** The program's voice session (its engine's, which the program keeps to itself). */
    private fun AppContainer.media(): VoiceMediaSession? {
        // Reads the private fields engine and session by name, so renaming either breaks these
        // tests only at run time; the result is null while no session is active.
        val engine = VoiceController::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(voice)
        val session = engine.javaClass.getDeclaredField("session").apply { isAccessible = true }.get(engine)
        return (session as AtomicReference<*>).get() as VoiceMediaSession?
    }

    /** [frames] of a 440 Hz tone into the capture, in real time; the mic is opened as a device would be. */
    private fun AppContainer.say(frames: Int) = runBlocking {
        val session = media()!!
        // Noise suppression is off so the tone reaches the mix unaltered; transmitting is switched
        // on as opening a device would.
        session.setNoiseSuppression(false)
        session.setTransmitting(true)
        repeat(frames) { f ->
            session.offerCapturePcm(ShortArray(960) { (8000 * sin(2 * PI * 440 * (f * 960 + it) / 48000)).toInt().toShort() })
            delay(20)
        }
    }

    /** While [during] runs: the loudest frame of [listener]'s mix (RMS) and whom its voice row showed speaking. */
    private fun hear(listener: AppContainer, during: () -> Unit): Pair<Double, Set<String>> {
        var loudest = 0.0
        val speaking = HashSet<String>()
        var on = true
        val reader = thread {
            val out = ShortArray(960)
            while (on) {
                // The buffer's RMS counts only when the poll returned samples; a missing session
                // counts as none.
                if ((listener.media()?.pollMixedPcm(out) ?: 0) > 0) loudest = maxOf(loudest, VoicePcm.rms(out))
                speaking += listener.voice.ui.value.receivingNames
                Thread.sleep(1)
            }
        }
        during()
        // The 300 ms after the last frame let audio still queued on the listener's side come out
        // of the mix.
        Thread.sleep(300)
        on = false
        reader.join()
        return loudest to speaking
    }

    @Test
    fun bothJoinTheRoomsVoice() {
        val (alice, bob) = pair("join")
        val ids = alice.voice.ui.value.peers.associate { it.username to it.participantId }
        assertEquals(setOf("alice-join", "bob-join"), ids.keys)
        assertEquals(ids["alice-join"], alice.voice.ui.value.participantId)
        assertEquals(alice.voice.ui.value.peers.toSet(), bob.voice.ui.value.peers.toSet())
        assertTrue(bob.media()!!.usingSyncplayMux)
        // After Leave there is no room, so no voice to join.
        alice.sync.disconnect()
        await { !alice.voice.ui.value.showVoiceMembershipButton }
        close(alice)
        close(bob)
    }

    @Test
    fun aToneIntoAlicesMicReachesBobsMixAndBobSeesHerSpeaking() {
        val (alice, bob) = pair("tone")
        val (loudest, speaking) = hear(bob) { alice.say(50) }
        assertTrue(loudest > 2000, "bob's mix peaked at RMS $loudest")
        assertEquals(setOf("alice-tone"), speaking)
        assertTrue(bob.media()!!.receivedInbound)
        close(alice)
        close(bob)
    }

    @Test
    fun whenAliceMutesBobHearsNothing() {
        val (alice, bob) = pair("mute")
        assertTrue(hear(bob) { alice.say(25) }.first > 2000)
        alice.voice.setSelfMuted(true)
        await { alice.media()!!.isSelfMuted }
        assertEquals("Mic muted", alice.voice.ui.value.statusLine)
        // The count taken right after muting lets the check below show that nothing is sent, not
        // just that bob hears silence.
        val sent = alice.media()!!.sentPacketsCount
        // bob's session conceals a silent sender for 1.5 s before it lets her go.
        Thread.sleep(2000)
        // Both a silent mix (RMS 0) and an empty set of speaking names.
        assertEquals(0.0 to emptySet(), hear(bob) { alice.say(50) })
        assertEquals(sent, alice.media()!!.sentPacketsCount)
        close(alice)
        close(bob)
    }

    @Test
    fun bobsVolumeForAliceHoldsAfterSheFallsSilentAndAfterARestart() {
        val (alice, bob) = pair("volume")
        val full = hear(bob) { alice.say(25) }.first
        bob.voice.setPeerVolume("alice-volume", 0.25f)
        // Waits until the volume is stored, so the restarted bob below reads 0.25 from his
        // settings.
        await { runBlocking { bob.settingsStore.current() }.voicePeerPrefs["alice-volume"]?.volume == 0.25f }
        // Past the jitter buffer's 1.5 s of concealment, alice is a new sender to bob's session.
        Thread.sleep(2500)
        val lowered = hear(bob) { alice.say(25) }.first
        // For example, with full at 5600 the lowered peak must fall between 0 and 2800: still
        // heard, but clearly quieter.
        assertTrue(lowered > 0 && lowered < full / 2, "full $full, lowered $lowered")
        close(bob)
        // The same name reopens the same dir/bob-volume settings, so the stored volume has to be
        // applied again after the restart.
        val again = member("bob-volume", "volume")
        await { again.voice.ui.value.connection == VoiceConnection.CONNECTED && again.voice.ui.value.peers.size == 2 }
        val restarted = hear(again) { alice.say(25) }.first
        assertTrue(restarted > 0 && restarted < full / 2, "full $full, after the restart $restarted")
        close(alice)
        close(again)
    }

    @Test
    fun theMicTestPlaysTheMicBackHereAndSendsNothing() {
        val solo = member("solo", "mictest")
        solo.voice.startMicTest()
        await { solo.voice.micTestActive.value }
        val session = solo.media()!!
        assertTrue(session.isStandaloneLoopback)
        val (loudest, _) = hear(solo) { solo.say(25) }
        assertTrue(loudest > 2000, "the loopback peaked at RMS $loudest")
        assertTrue(session.loopbackPacketsCount > 0)
        // Loopback audio reaches the local mix, but the sent packet count stays at zero.
        assertEquals(0, session.sentPacketsCount)
        solo.voice.stopMicTest()
        // Stopping the test clears the engine's session, which media() reports as null.
        await { solo.media() == null }
        close(solo)
    }

    @Test
    fun withoutAMicrophoneVoiceIsListenOnlyAndSaysSo() {
        val (alice, bob) = pair("nomic")
        val ui = bob.voice.ui.value
        // With no sound device here, capture is NONE; the other tests bypass this by feeding the
        // capture directly through say().
        assertEquals(VoiceCaptureKind.NONE, ui.capture)
        assertTrue(ui.listenOnly)
        assertFalse(ui.showMicButton)
        assertEquals("No microphone available — listening only", ui.statusLine)
        assertFalse(ui.talking)
        close(alice)
        close(bob)
    }
}
