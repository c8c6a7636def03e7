/*
 * Runs full app containers, each with a headless MpvPlayer and its own coroutine scope, against
 * the Python room server script stubs/roomserver.py on free ports, and against plain Syncplay
 * servers. The tests cover device approval, relaying alice's files to bob, growing files,
 * pre-download and the refusal path. member builds a container, fills its video folder and
 * connects it, and pair does this for alice and bob and waits for both sessions. close releases
 * one container, and stop releases what is left and kills every server process after the last
 * test. Some tests instead call RelayCache, GrowingIndex, PreloadPolicy and FileDeviceKeyStore
 * directly.
 */
package com.melderia.relay

import com.melderia.AppContainer
import com.melderia.containerAt
import com.melderia.data.AppSettings
import com.melderia.player.PlaybackState
import com.melderia.sync.NowPlaying
import com.melderia.sync.PlaylistStatus
import com.melderia.syncplay.GrowingMedia
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import com.melderia.device.FileDeviceKeyStore
import com.melderia.player.MpvPlayer
import com.melderia.sync.SyncplayServers
import com.melderia.sync.await
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.SyncplayConfig
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir

/** The room extension (device approval, the file relay) against the stand-in of stubs/roomserver.py. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RelayTest {
    /**
     * PER_CLASS gives one instance, so one directory is shared by all tests and clips made once
     * are reused. NEVER leaves it on disk after the run.
     */
    @TempDir(cleanup = CleanupMode.NEVER)
    lateinit var dir: File

    /**
     * Keyed by container so close can find that container's scope and player. Entries are removed
     * on close, so stop only meets containers a test left open.
     */
    private val scopes = HashMap<AppContainer, CoroutineScope>()
    private val players = HashMap<AppContainer, MpvPlayer>()
    /**
     * Entries are never removed; stop destroys every process started.
     */
    private val servers = ArrayList<Process>()

    @AfterAll
    fun stop() {
        scopes.keys.toList().forEach(::close)
        servers.forEach { it.destroy() }
    }

    /**
     * Port 0 lets the OS choose a free port. The socket is closed before returning so the server
     * can bind the port.
     */
    private fun free() = ServerSocket(0).use { it.localPort }

    /** The stand-in on free ports; [approve] answers its console's questions, counted in [asked]. */
    private inner class RoomServer(vararg extra: String, val approve: () -> Boolean = { true }) {
        // Two ports: port carries the Syncplay protocol that member connects to, and http is
        // passed as the script's HTTP port.
        val port = free()
        val http = free()
        val asked = AtomicInteger()
        // A devices file per port keeps each server's approvals apart. stderr is merged so one
        // reader sees all of the script's output.
        private val process = ProcessBuilder("python3", "stubs/roomserver.py", "--port", "$port", "--http-port", "$http",
            "--devices", File(dir, "devices-$port.txt").path, *extra).redirectErrorStream(true).start().also { servers += it }

        init {
            val lines = process.inputStream.bufferedReader()
            // Blocks until the first line arrives. It must start with "listening", so no member
            // connects before the server is ready; a null line from an early exit fails too.
            check(lines.readLine()?.startsWith("listening") == true) { "the stand-in did not start" }
            // A daemon thread reads the rest of the output for as long as the process lives. Each
            // "approve?" line is counted and answered with y or n plus a newline, flushed at once
            // so the script is not left waiting.
            thread(isDaemon = true) {
                lines.forEachLine { line ->
                    if (line.startsWith("approve?")) {
                        asked.incrementAndGet()
                        process.outputStream.apply { write(if (approve()) "y\n".toByteArray() else "n\n".toByteArray()); flush() }
                    }
                }
            }
        }
    }

    /** A program whose settings, keys and caches stay in dir/[name], with [clips] in its one folder. */
    private fun member(name: String, port: Int, room: String, vararg clips: File): AppContainer {
        // SupervisorJob keeps one failing child from cancelling the others in the member's scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val player = MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no"))
        val c = containerAt(File(dir, name), scope, player)
        scopes[c] = scope
        players[c] = player
        val folder = File(dir, "$name-videos").apply { mkdirs() }
        // The clips are copied into the member's folder first. The await below then waits until
        // the local index lists as many files as the folder holds.
        clips.forEach { it.copyTo(File(folder, it.name), overwrite = true) }
        c.local.addFolder(folder.path)
        await { c.local.files.value.size == folder.listFiles()!!.size }
        c.sync.connect(SyncplayConfig("127.0.0.1", port, name, room, useTls = false))
        await { c.sync.room.value.status == ConnectionStatus.CONNECTED }
        return c
    }

    /**
     * Disconnects, cancels the scope and closes the player, removing both from the maps so stop
     * does not release them twice.
     */
    private fun close(c: AppContainer) {
        c.sync.disconnect()
        scopes.remove(c)?.cancel()
        players.remove(c)?.close()
    }

    /**
     * True once any sync message has exactly this text.
     */
    private fun AppContainer.said(text: String) = sync.messages.value.any { it.text == text }

    /** A [seconds]-long test video of some megabytes, made once per name. */
    private fun clip(name: String, seconds: Int = 10): File = File(dir, "clips/$name").also { out ->
        if (out.exists()) return@also
        out.parentFile.mkdirs()
        val made = ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=$seconds:size=320x240:rate=25",
            "-vf", "noise=alls=12:allf=t", "-c:v", "mpeg4", "-q:v", "2", "-g", "25", out.path).inheritIO().start().waitFor()
        check(made == 0) { "ffmpeg could not make $name" }
    }

    /** A 20-s MPEG-TS recording's bytes, made once. */
    private fun recording(): ByteArray = File(dir, "clips/Live.ts").also { out ->
        if (out.exists()) return@also
        out.parentFile.mkdirs()
        val made = ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=20:size=320x240:rate=25",
            "-vf", "noise=alls=12:allf=t", "-c:v", "mpeg2video", "-q:v", "3", "-g", "25", "-f", "mpegts", out.path).inheritIO().start().waitFor()
        check(made == 0) { "ffmpeg could not make Live.ts" }
    }.readBytes()

    /** Waits up to [seconds] for [what]. */
    private fun awaitFor(seconds: Int, what: () -> Boolean) {
        // Polls every 50 ms; once the deadline passes, check throws "timed out". With seconds =
        // 30, the deadline is 30 000 ms from the call.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    /** alice and bob in [room] of [server], with a session each; alice has [clips]. */
    private fun pair(server: RoomServer, room: String, vararg clips: File): Pair<AppContainer, AppContainer> {
        val alice = member("alice-$room", server.port, room, *clips)
        val bob = member("bob-$room", server.port, room)
        // Both members must also have a session, which appears only after the server has accepted
        // the device.
        await { alice.sync.client?.session?.value != null && bob.sync.client?.session?.value != null }
        return alice to bob
    }

    @Test
    fun bobPlaysAlicesClipThroughTheRelaySeeksInItAndSavesAnEqualCopy() {
        val (alice, bob) = pair(RoomServer(), "relay", clip("Film.mkv"))
        // alice plays her only file in the room, and bob is expected to get it through his relay.
        alice.playlist.playLocal(alice.local.files.value.single().uri, inRoom = true)
        val relay = bob.relay!!
        awaitFor(30) { relay.current != null && bob.player.state.value.fileLoaded }
        assertEquals("Film.mkv", bob.playlist.nowPlaying.value?.fileName)
        // bob's player must be playing the relay's URL, not a local file.
        assertTrue(relay.isRelayUrl(bob.player.state.value.url))
        bob.player.seek(7.0)
        // Waits until the seek into the relayed stream has landed at 7 s and is no longer in
        // progress.
        awaitFor(30) { bob.player.state.value.position >= 7.0 && !bob.player.state.value.seeking }
        val target = File(dir, "saved/Film.mkv").apply { parentFile.mkdirs() }
        // The saved copy must match the source byte for byte, and the relay must then report the
        // file complete.
        relay.save("Film.mkv", FileSaveTarget(target))
        awaitFor(30) { bob.said("Saved a copy of Film.mkv") }
        assertTrue(target.readBytes().contentEquals(clip("Film.mkv").readBytes()))
        assertEquals(true, relay.status.value?.complete)
        close(alice)
        close(bob)
    }

    @Test
    fun aFileAliceIsStillWritingPlaysOnBobsSideAsItGrows() {
        val bytes = recording()
        // alice's recording: a fifth there at first, then the rest over some seconds.
        File(dir, "alice-live-videos/Live.ts").apply { parentFile.mkdirs(); writeBytes(bytes.copyOf(bytes.size / 5)) }
        val server = RoomServer()
        val alice = member("alice-live", server.port, "live")
        val bob = member("bob-live", server.port, "live")
        await { alice.sync.client?.session?.value != null && bob.sync.client?.session?.value != null }
        // Appends a seventieth of the bytes every 300 ms. The remaining 56 seventieths take 56
        // steps, about 17 s, and minOf stops the last step at the file's end.
        val writer = thread {
            var at = bytes.size / 5
            while (at < bytes.size) {
                Thread.sleep(300)
                val next = minOf(bytes.size, at + bytes.size / 70)
                File(dir, "alice-live-videos/Live.ts").appendBytes(bytes.copyOfRange(at, next))
                at = next
            }
        }
        alice.playlist.playLocal(alice.local.files.value.single().uri, inRoom = true)
        val relay = bob.relay!!
        awaitFor(40) { bob.player.state.value.fileLoaded && relay.current?.growing != null }
        // The writer still running proves bob loaded the file before it was whole.
        assertTrue(writer.isAlive, "bob plays before alice's file is whole")
        // bob's player opens the growing file at its start, as alice's does, not near its written end.
        awaitFor(10) { alice.player.state.value.fileLoaded }
        // Both players must report nearly the same demuxer start time, within 0.5 s.
        assertEquals(alice.player.propertyDouble("demuxer-start-time")!!, bob.player.propertyDouble("demuxer-start-time")!!, 0.5)
        assertEquals(true, bob.playlist.nowPlaying.value?.growing)
        val index = relay.current!!.growing!!
        // A snapshot of the segment count, so the wait below can check that the index keeps
        // growing during playback.
        val first = index.state.value.segments.size
        alice.sync.setReady(true)
        bob.sync.setReady(true)
        // Playback starts only after both members are listed and ready in the room.
        await { alice.sync.room.value.users.size == 2 && alice.sync.room.value.users.all { it.isReady == true } }
        alice.player.isPaused = false
        awaitFor(30) { index.state.value.segments.size > first && !bob.player.isPaused && bob.player.currentPosition() > 0.5 }
        writer.join()
        // The index turns final only after the writer is done, and its length must equal the full
        // recording.
        awaitFor(40) { index.state.value.final }
        assertEquals(bytes.size.toLong(), index.state.value.length)
        val target = File(dir, "saved/Live.ts").apply { parentFile.mkdirs() }
        relay.save("Live.ts", FileSaveTarget(target))
        awaitFor(30) { bob.said("Saved a copy of Live.ts") }
        assertTrue(target.readBytes().contentEquals(bytes))
        close(alice)
        close(bob)
    }

    @Test
    fun aSlowWritersFileLastChangedSecondsAgoPlaysOnBobsSideAsItGrows() {
        val bytes = recording()
        // A quarter of the recording is written now. The writer below appends the next quarter
        // every 5 s.
        val file = File(dir, "alice-slow-videos/Slow.ts").apply { parentFile.mkdirs(); writeBytes(bytes.copyOf(bytes.size / 4)) }
        val server = RoomServer()
        val alice = member("alice-slow", server.port, "slow")
        val bob = member("bob-slow", server.port, "slow")
        await { alice.sync.client?.session?.value != null && bob.sync.client?.session?.value != null }
        // A quarter every 5 s, as ffmpeg writes at a low rate; the last change is 4 s old when alice starts it.
        file.setLastModified(System.currentTimeMillis() - 4_000)
        // For i = 2, 3 and 4 it appends bytes from size·(i−1)/4 to size·i/4. The last bound is
        // size·4/4 = size, so the quarters cover every byte without overlap.
        val writer = thread { for (i in 2..4) { Thread.sleep(5_000); file.appendBytes(bytes.copyOfRange(bytes.size * (i - 1) / 4, bytes.size * i / 4)) } }
        alice.playlist.playLocal(alice.local.files.value.single().uri, inRoom = true)
        val relay = bob.relay!!
        awaitFor(40) { bob.player.state.value.fileLoaded && relay.current?.growing != null }
        val index = relay.current!!.growing!!
        writer.join()
        awaitFor(40) { index.state.value.final }
        assertEquals(bytes.size.toLong(), index.state.value.length)
        close(alice)
        close(bob)
    }

    @Test
    fun bobMovingToAPlainServerDropsTheRelayedFileAndItsCache() {
        // The extra arguments are passed through to the room server script.
        val (alice, bob) = pair(RoomServer("--rate", "300000"), "leave", clip("Film.mkv"))
        alice.playlist.playLocal(alice.local.files.value.single().uri, inRoom = true)
        val relay = bob.relay!!
        awaitFor(30) { relay.current != null && bob.player.state.value.fileLoaded }
        SyncplayServers().use { plain ->
            bob.sync.connect(SyncplayConfig("127.0.0.1", plain.start(), "bob", "leave", useTls = false))
            await { bob.sync.room.value.status == ConnectionStatus.CONNECTED }
            // Moving bob to a plain server must empty his transfers, cache and relay status while
            // he still appears in the room.
            await { relay.transfers.isEmpty() && relay.cachedBytes() == 0L && relay.status.value == null && bob.sync.room.value.me != null }
            assertNull(bob.sync.room.value.me?.file, "the relayed file is not announced there")
        }
        close(alice)
        close(bob)
    }

    @Test
    fun aCancelledSaveLeavesNoPartialFile() {
        val (alice, bob) = pair(RoomServer("--rate", "300000"), "cancel", clip("Slow.mkv"))
        // Adding to the shared playlist, without playing, is enough for bob's relay to find the
        // file.
        alice.playlist.shared.add(listOf("Slow.mkv"))
        val relay = bob.relay!!
        await { relay.find("Slow.mkv") != null }
        val target = File(dir, "saved/Slow.mkv").apply { parentFile.mkdirs() }
        // Saving again while a save runs keeps the download going for the new one.
        relay.save("Slow.mkv", FileSaveTarget(File(dir, "saved/Slow-first.mkv")))
        relay.save("Slow.mkv", FileSaveTarget(target))
        // Waits until more than 1 500 000 bytes are in and a save is running, so the cancel hits a
        // save in progress.
        awaitFor(20) { (relay.status.value?.haveBytes ?: 0) > 1_500_000 && relay.status.value?.saving == true }
        relay.cancelSave()
        await { relay.status.value?.saving != true }
        assertFalse(target.exists())
        // Neither save target may remain. The check filters by the Slow prefix because other tests
        // save into the same directory.
        assertFalse(File(dir, "saved").listFiles()!!.any { it.name.startsWith("Slow") })
        // The file leaving the playlist drops its transfer and its cache.
        assertTrue(relay.transfers.isNotEmpty())
        alice.playlist.shared.remove(setOf(0))
        await { relay.transfers.isEmpty() && relay.cachedBytes() == 0L }
        close(alice)
        close(bob)
    }

    @Test
    fun aNewDeviceIsAskedAboutOnceAndNotAgainAfterARestart() {
        val server = RoomServer()
        // The name "dev" maps to the folder dir/dev, which the second member reuses, so both share
        // the same stored device key.
        val first = member("dev", server.port, "approve")
        await { first.sync.client?.session?.value != null }
        assertTrue(first.said("Waiting for the host to approve this device"))
        // The approval prompt was answered once, and the extension session is up.
        assertEquals(1, server.asked.get())
        assertTrue(first.sync.room.value.yarmiplay.session)
        close(first)
        val again = member("dev", server.port, "approve")
        await { again.sync.client?.session?.value != null }
        // The reconnect after close is not asked about again, and no waiting message is shown.
        assertEquals(1, server.asked.get())
        assertFalse(again.said("Waiting for the host to approve this device"))
        close(again)
    }

    @Test
    fun aRefusedDeviceSeesTheServersMessage() {
        // Every prompt gets "n", and the refusal text is passed to the script.
        val server = RoomServer("--refuse-message", "Not on this server, sorry", approve = { false })
        val c = member("refused", server.port, "refuse")
        // The refusal arrives as an error message, and no session is created.
        await { c.sync.messages.value.any { it.text == "Not on this server, sorry" && it.isError } }
        assertNull(c.sync.client?.session?.value)
        close(c)
    }

    @Test
    fun aPlainSyncplayServerGetsNothingOfTheExtension() {
        SyncplayServers().use { plain ->
            val target = plain.start()
            val sent = Collections.synchronizedList(ArrayList<String>())
            // A one-connection proxy between the member and the plain server. Each line the client
            // sends is recorded, then forwarded with CRLF.
            val proxy = ServerSocket(0)
            thread(isDaemon = true) {
                proxy.accept().use { client ->
                    Socket("127.0.0.1", target).use { upstream ->
                        thread(isDaemon = true) { runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) } }
                        runCatching { client.getInputStream().bufferedReader().forEachLine { sent += it; upstream.getOutputStream().write("$it\r\n".toByteArray()) } }
                    }
                }
            }
            val c = member("plain", proxy.localPort, "plain")
            // Waits for a State message, so the check below covers the traffic up to that point.
            await { sent.any { it.contains("\"State\"") } }
            assertTrue(sent.none { it.contains("Yarmiplay") || it.contains("yarmiplay") })
            assertNull(c.sync.client?.session?.value)
            close(c)
            proxy.close()
        }
    }

    @Test
    fun withPreDownloadOnTheNextEntryIsInBobsCacheBeforeItStarts() {
        val (alice, bob) = pair(RoomServer(), "preload", clip("One.mkv"), clip("Two.mkv"))
        // Turns on pre-download in bob's settings before the playlist is filled.
        runBlocking { bob.settingsStore.savePreDownloadPlaylist(true, false) }
        alice.playlist.shared.add(listOf("One.mkv", "Two.mkv"))
        await { bob.sync.room.value.playlist.size == 2 }
        alice.playlist.playLocal(alice.local.files.value.single { it.name == "One.mkv" }.uri, inRoom = true)
        val relay = bob.relay!!
        awaitFor(40) { bob.player.state.value.fileLoaded && bob.playlist.nowPlaying.value?.fileName == "One.mkv" }
        // Two.mkv must be fully cached while One.mkv plays, with the room still on index 0.
        awaitFor(40) { relay.find("Two.mkv")?.let(relay::cachedFraction) == 1f }
        assertEquals(0, bob.sync.room.value.playlistIndex)
        alice.sync.client!!.setPlaylistIndex(1)
        awaitFor(30) { bob.playlist.nowPlaying.value?.fileName == "Two.mkv" && bob.player.state.value.fileLoaded }
        // After the switch, Two.mkv plays from a non-http URL, meaning from bob's cache.
        assertFalse(bob.player.state.value.url!!.startsWith("http"), "Two.mkv plays from the cache")
        close(alice)
        close(bob)
    }

    @Test
    fun theBlockCacheIsWholeOnlyWithEveryBlockAndServesABlockAsItComes() {
        // Blocks hold 1 048 576 bytes, so 2 500 000 bytes make blocks 0, 1 and 2. The last block
        // holds 2 500 000 − 2 × 1 048 576 = 402 848 bytes.
        val cache = RelayCache(File(dir, "block-cache"))
        val f = cache.open("k-2500000", 2_500_000, partialBlocks = true)
        val block = ByteArray(1_048_576) { 7 }
        assertEquals(2, f.blockOf(2_499_999))
        assertEquals(402_848, f.blockLength(2))
        f.write(0, block, block.size)
        f.markComplete(0)
        // Block 1 gets only 200 000 bytes, recorded as partial.
        f.write(1_048_576, block, 200_000)
        f.notePartial(1, 200_000)
        assertFalse(f.complete)
        // Readable bytes from 0 run through block 0 plus the partial part of block 1, 1 048 576 +
        // 200 000 = 1 248 576. Nothing is readable from 1 300 000.
        assertEquals(1_248_576, f.availableFrom(0))
        assertEquals(0, f.availableFrom(1_300_000))
        assertEquals(1, f.firstMissing())
        // The remaining 848 576 bytes complete block 1.
        f.write(1_248_576, block, 848_576)
        f.markComplete(1)
        f.write(2_097_152, block, 402_848)
        f.markComplete(2)
        // The file counts as complete only once all three blocks are marked.
        assertTrue(f.complete)
        assertEquals(2_500_000, f.cachedBytes)
        assertEquals(2_500_000, File(f.pathIfComplete()!!).length())
        cache.delete("k-2500000")
        assertTrue(f.isDeleted)
        assertNull(f.pathIfComplete())
        // After delete, the handle reports deleted, has no path and reads return −1.
        assertEquals(-1, f.read(0, block, 10))
    }

    @Test
    fun theGrowingIndexTakesPagesInOrderAndEndsOnlyWithoutAGap() {
        // Segments are 100 bytes at offsets i × 100.
        val index = GrowingIndex(GrowingMedia("video/mp2t", growing = true, live = false, length = 0), OkHttpClient(), { null })
        fun seg(i: Int) = MediaSegment(i * 100L, 100L, 1.0)
        index.merge(IndexPage(0, listOf(seg(0), seg(1), seg(2)), growing = true, length = 300))
        // The page from 2 repeats segment 2, and the merge keeps segments 0 to 3 without a
        // duplicate.
        index.merge(IndexPage(2, listOf(seg(2), seg(3)), growing = true, length = 400))
        assertEquals((0..3).map(::seg), index.state.value.segments)
        // A page from 6 leaves a gap at 4 and 5, so the count stays 4 and the index is not final,
        // even though the page says growing = false.
        index.merge(IndexPage(6, listOf(seg(6)), growing = false, length = 700))
        assertEquals(4, index.state.value.segments.size)
        assertFalse(index.state.value.final)
        // After the page from 4 arrives, the index holds 5 segments and is final, with length 700.
        index.merge(IndexPage(4, listOf(seg(4)), growing = false, length = 500))
        assertEquals(5, index.state.value.segments.size)
        assertTrue(index.state.value.final)
        assertEquals(700, index.state.value.length)
        val playlist = GrowingPlaylist.render(index.state.value, "http://127.0.0.1/media.ts")
        // Segment 4 renders as 100 bytes at offset 400, and a final index ends with ENDLIST.
        assertTrue(playlist.contains("#EXT-X-BYTERANGE:100@400") && playlist.trimEnd().endsWith("#EXT-X-ENDLIST"))
        // A segment with length −1 makes the whole page unparsable. A page without a growing field
        // parses as growing.
        assertNull(GrowingIndex.parseIndex("""{"from":0,"segments":[[0,100,1.0],[100,-1,1.0]]}"""))
        assertEquals(true, GrowingIndex.parseIndex("""{"from":3,"segments":[[0,100,1.0]]}""")?.growing)
    }

    @Test
    fun preDownloadWaitsForTheSettingTheLoadAndAHealthyCurrentFile() {
        val on = AppSettings(preDownloadPlaylistWifi = true)
        val remote = NowPlaying("Film", "Film.mkv", 1000, 300.0, "http://127.0.0.1:1/r/t/media.mkv")
        val playing = PlaybackState(url = remote.url, fileLoaded = true, position = 10.0, duration = 300.0, cacheSeconds = 20.0)
        val ok = PlaylistStatus.Playing("Film.mkv")
        // All checks pass here: pre-download on, the file loaded, 20 s cached at 10 of 300 s, and
        // the playlist status Playing.
        assertEquals(PreloadGate.ALLOWED, PreloadPolicy.gate(on, true, remote, playing, ok, false))
        assertEquals(PreloadGate.DISABLED_BY_SETTING, PreloadPolicy.gate(AppSettings(preDownloadPlaylistWifi = false), true, remote, playing, ok, false))
        assertEquals(PreloadGate.DISABLED_BY_SETTING, PreloadPolicy.gate(on, false, remote, playing, ok, false))
        assertEquals(PreloadGate.YIELD_TO_PLAYBACK, PreloadPolicy.gate(on, true, remote, playing, PlaylistStatus.Resolving("Film.mkv"), false))
        // Only 5 s cached at 10 s yields to playback, but the same 5 s at 290 of 300 s is allowed.
        assertEquals(PreloadGate.YIELD_TO_PLAYBACK, PreloadPolicy.gate(on, true, remote, playing.copy(cacheSeconds = 5.0), ok, false))
        assertEquals(PreloadGate.ALLOWED, PreloadPolicy.gate(on, true, remote, playing.copy(cacheSeconds = 5.0, position = 290.0), ok, false))
        // An incomplete current relayed file, or buffering, also yields to playback.
        assertEquals(PreloadGate.YIELD_TO_PLAYBACK, PreloadPolicy.gate(on, true, remote, playing, ok, relayCurrentIncomplete = true))
        assertEquals(PreloadGate.YIELD_TO_PLAYBACK, PreloadPolicy.gate(on, true, remote, playing.copy(buffering = true), ok, false))
        assertEquals(PreloadGate.ALLOWED, PreloadPolicy.gate(on, true, null, PlaybackState(), PlaylistStatus.Idle, false))
        // After index 2 of 5, with looping, the rest wraps to 3, 4, 0, 1; without looping it stops
        // at the end. A single entry has no others.
        assertEquals(listOf(3, 4, 0, 1), PreloadPolicy.upcomingIndices(5, 2, loopPlaylist = true))
        assertEquals(listOf(3, 4), PreloadPolicy.upcomingIndices(5, 2, loopPlaylist = false))
        assertEquals(emptyList(), PreloadPolicy.upcomingIndices(1, 0, loopPlaylist = true))
    }

    @Test
    fun theDeviceKeySignsWhatItsPublicKeyVerifiesAndStaysPerServer() {
        val store = FileDeviceKeyStore(File(dir, "keys"))
        val message = "server\nchallenge".toByteArray()
        // The stored public key is X.509-encoded Ed25519, and a signature from the store must
        // verify with it.
        val public = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(store.publicKey("one")))
        val check = Signature.getInstance("Ed25519").apply { initVerify(public); update(message) }
        assertTrue(check.verify(store.sign("one", message)))
        // A second store on the same folder returns the same key for "one", and the key for "two"
        // differs.
        assertTrue(store.publicKey("one").contentEquals(FileDeviceKeyStore(File(dir, "keys")).publicKey("one")))
        assertFalse(store.publicKey("one").contentEquals(store.publicKey("two")))
        store.forget("one")
        // forget removes the key file for that server.
        assertFalse(File(dir, "keys/one.key").exists())
    }
}
