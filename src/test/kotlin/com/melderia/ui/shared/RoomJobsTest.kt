/*
 * Tests joining and playing in Syncplay rooms against real syncplay servers on loopback. One
 * shared server is started with the class, others per test. Members are made in two ways:
 * AppContainer with SyncplayConnectModel, and SyncController with PlaylistController and a local
 * library. Each member gets its own settings folder, and every player is closed in `stop()`. Every
 * wait goes through `await`, polling a condition, since room state arrives asynchronously from the
 * server.
 */
package com.melderia.ui.shared

import com.melderia.AppContainer
import com.melderia.data.SavedRoom
import com.melderia.data.desktopSettingsStore
import com.melderia.local.FileLocalLibrary
import com.melderia.player.MpvPlayer
import com.melderia.player.MpvPlayerTest
import com.melderia.savedRoomPasswords
import com.melderia.sync.MpvPlayerAdapter
import com.melderia.sync.PlaylistController
import com.melderia.sync.SyncController
import com.melderia.sync.discoverSyncplayServers
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.LanServer
import com.melderia.syncplay.SyncplayConfig
import com.melderia.ui.chat.seekToChatTimestamp
import com.melderia.ui.mobile.PickOrPlayAction
import androidx.compose.runtime.mutableStateOf
import java.io.File
import com.melderia.sync.SyncplayServers
import com.melderia.sync.await
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir

/** The room jobs through the join model, AppContainer and PlaylistController, against syncplay-server on loopback. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RoomJobsTest {
    /**
     * The shared server starts when the class instance is created. Its port is used by most tests.
     */
    private val servers = SyncplayServers()
    private val serverPort = servers.start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val players = ArrayList<MpvPlayer>()

    // Settings stores may still be writing when a test ends, so the folder is not deleted under them.
    @TempDir(cleanup = CleanupMode.NEVER)
    lateinit var dir: File

    @AfterAll
    fun stop() {
        scope.cancel()
        players.forEach { it.close() }
        servers.close()
    }

    private fun player() = MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no")).also { players += it }

    private fun container(name: String) =
        AppContainer(desktopSettingsStore(File(dir, name).apply { mkdirs() }, scope), "test", player())

    private fun SyncplayConnectModel.fill(port: Int, name: String, room: String, password: String = "") {
        // Fills every connection field for a plain, non-TLS connection on loopback.
        host = "127.0.0.1"; this.port = "$port"; username = name; this.room = room; this.password = password; useTls = false
    }

    @Test
    fun savedManagedRoomIsRejoinedAsItsOperator() {
        val c = container("ann")
        var joined = false
        SyncplayConnectModel(c).apply { fill(serverPort, "ann", "r1") }.join { joined = true }
        await { joined }
        // The room is saved under the key host:port/room.
        await { c.settings.value.savedRooms.any { it.key == "127.0.0.1:$serverPort/r1" } }
        c.sync.client!!.createManagedRoom("club")
        // Creating the managed room "club" gives a room name starting with "+club:", with ann as
        // its controller.
        await { c.sync.room.value.room.startsWith("+club:") && c.sync.room.value.me?.isController == true }
        val managed = c.sync.room.value.room
        // The managed room's password has to be stored before disconnecting, so it is there when
        // the room is rejoined from the saved entry.
        await { runBlocking { c.savedRoomPasswords() }.containsKey("127.0.0.1:$serverPort/$managed") }
        c.sync.disconnect()
        SyncplayConnectModel(c).knownRoomJoin(SavedRoom("127.0.0.1", serverPort, false, "ann", managed)) {}
        // Rejoining from the saved entry must make ann controller again.
        await { c.sync.room.value.room == managed && c.sync.room.value.me?.isController == true }
        c.sync.disconnect()
    }

    @Test
    fun aWrongPasswordStopsAndADeadPortKeepsTrying() {
        val c = container("bea")
        val model = SyncplayConnectModel(c)
        // A second server, this one requiring the password "secret", is joined with the wrong one.
        model.fill(servers.start("--password", "secret"), "bea", "r1", password = "wrong")
        model.join()
        // A wrong password ends the attempt: no client is left and the error is kept.
        await { c.sync.client == null && c.sync.room.value.error != null }
        assertTrue(c.sync.room.value.error!!.contains("password", ignoreCase = true))
        // This port was free and released, so nothing listens on it.
        model.fill(ServerSocket(0).use { it.localPort }, "bea", "r1")
        model.join()
        // A dead port keeps the connection in RECONNECTING, with an error shown.
        await { c.sync.roomView.value.status == ConnectionStatus.RECONNECTING && c.sync.roomView.value.error != null }
        model.cancel()
        // `cancel()` leaves the room DISCONNECTED at once, with no wait needed.
        assertEquals(ConnectionStatus.DISCONNECTED, c.sync.room.value.status)
    }

    /** A member of [room] with [clip] as Clip.mkv in its one folder, through SyncController and PlaylistController. */
    private fun member(name: String, room: String = "film", clip: String = MpvPlayerTest.clip): PlaylistController {
        val store = desktopSettingsStore(File(dir, name).apply { mkdirs() }, scope)
        // The library follows the store's settings as a StateFlow in the shared scope.
        val library = FileLocalLibrary(store, runBlocking { store.settings.stateIn(scope) }, scope)
        val folder = File(dir, "$name-videos").apply { mkdirs() }
        // Each member gets its own folder holding the clip as Clip.mkv, so members see the same
        // file name.
        File(clip).copyTo(File(folder, "Clip.mkv"))
        library.addFolder(folder.path)
        await { library.files.value.isNotEmpty() }
        val p = player()
        val sync = SyncController(scope, { MpvPlayerAdapter(p) }, { _, _ -> true })
        sync.connect(SyncplayConfig("127.0.0.1", serverPort, name, room, useTls = false))
        // The member is returned only once connected, so callers can act in the room at once.
        await { sync.room.value.status == ConnectionStatus.CONNECTED }
        return PlaylistController(p, library, store, scope, sync)
    }

    private fun PlaylistController.playing() = player.state.value.let { it.playing && it.fileLoaded }

    @Test
    fun aFileStartedInAPausedRoomPlaysForEveryoneAndNobodyIsSaidToPause() {
        val ann = member("gus", "paused")
        val bob = member("hal", "paused")
        // bob is marked ready, and ann waits until she sees it before starting the file.
        bob.sync.setReady(true)
        await { ann.sync.room.value.users.any { it.name == "hal" && it.isReady == true } }
        ann.playLocal(ann.local.files.value.single().uri, inRoom = true)
        await { bob.nowPlaying.value?.fileName == "Clip.mkv" && ann.playing() && bob.playing() }
        // The wait spans a server state or two, to catch a later pause.
        Thread.sleep(1_500) // a server state or two
        assertTrue(ann.playing() && bob.playing())
        val said = (ann.sync.messages.value + bob.sync.messages.value).map { it.text }
        // No member may be reported as having paused.
        assertTrue(said.none { it.endsWith(" paused") }, "$said")
        ann.sync.disconnect()
        bob.sync.disconnect()
    }

    @Test
    fun someoneComingBackTakesTheRoomsPositionAndRewindsNobody() {
        val long = File(dir, "long.mkv")
        // A 40 s clip gives room to seek to 20 s and back.
        check(ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=40:size=64x48:rate=5",
            "-c:v", "mpeg4", long.path).inheritIO().start().waitFor() == 0)
        val ann = member("ida", "back", long.path)
        val bob = member("jon", "back", long.path)
        ann.playLocal(ann.local.files.value.single().uri, inRoom = true)
        await { bob.player.isFileLoaded && ann.player.isFileLoaded }
        Thread.sleep(500) // bob's client has seen the file open
        bob.player.seek(20.0)
        // bob's seek to 20 s must reach ann.
        await { ann.player.state.value.position in 19.0..21.0 }
        val config = ann.sync.client!!.config
        ann.sync.connect(config.copy(room = "elsewhere"))
        await { ann.sync.room.value.status == ConnectionStatus.CONNECTED && ann.sync.room.value.room == "elsewhere" }
        // This seek happens in another room, so it must not reach bob.
        ann.player.seek(0.0)
        await { ann.player.state.value.position < 1.0 }
        ann.sync.connect(config)
        // Back in the room, ann must take its position of about 20 s rather than push her own 0.
        await { ann.sync.room.value.status == ConnectionStatus.CONNECTED && ann.player.state.value.position in 19.0..21.0 }
        Thread.sleep(2_500) // a server state or two
        // bob must still be at 20 s, within 1 s, and no message may say anyone was rewound.
        assertEquals(20.0, bob.player.state.value.position, 1.0)
        assertTrue(bob.sync.messages.value.none { "Rewound" in it.text }, "${bob.sync.messages.value}")
        ann.sync.disconnect()
        bob.sync.disconnect()
    }

    @Test
    fun aFilePlayedInTheRoomPlaysForTheOthers() {
        val ann = member("cat")
        val bob = member("dan")
        ann.playLocal(ann.local.files.value.single().uri, inRoom = true)
        await { bob.nowPlaying.value?.fileName == "Clip.mkv" && bob.player.isFileLoaded }
        // ann's room playlist holds the one file.
        assertEquals(listOf("Clip.mkv"), ann.sync.room.value.playlist)
        await { ann.sync.room.value.users.firstOrNull { it.name == "dan" }?.file == "Clip.mkv" }
        // bob must see ann's file duration, greater than 4 s.
        await { bob.sync.room.value.users.firstOrNull { it.name == "cat" }?.duration?.let { it > 4.0 } == true }
        ann.sync.disconnect()
        bob.sync.disconnect()
    }

    @Test
    fun aFileClickedInFilesOnThisDeviceWhileInARoomGoesToTheRoom() {
        val c = container("fay")
        SyncplayConnectModel(c).apply { fill(serverPort, "fay", "files") }.join()
        await { c.sync.room.value.status == ConnectionStatus.CONNECTED }
        val folder = File(dir, "fay-videos").apply { mkdirs() }
        File(MpvPlayerTest.clip).copyTo(File(folder, "Film.mkv"))
        c.local.addFolder(folder.path)
        await { c.local.files.value.isNotEmpty() }
        PickOrPlayAction(false, c.local.files.value.single(), c, mutableStateOf(null))()
        // The clicked file goes into the room's playlist instead of playing only on this device.
        await { c.sync.room.value.playlist == listOf("Film.mkv") }
        c.sync.disconnect()
    }

    @Test
    fun chatTimestampsSeekOnlyWithinTheLoadedFile() {
        val c = container("eve")
        seekToChatTimestamp(c, 60)
        // With nothing loaded, the timestamp is not used; a message is shown, with 60 s written as
        // 1:00.
        assertEquals("Load a video to jump to 1:00", c.sync.messages.value.last().text)
        c.playlist.playLocal(FileLocalLibrary.uriOf(File(MpvPlayerTest.clip).toPath()), inRoom = false)
        await { c.player.isFileLoaded }
        seekToChatTimestamp(c, 60)
        // 60 s is past the end of the clip, so no seek is made and a message is shown.
        assertEquals("Timestamp 1:00 is past the end of this video", c.sync.messages.value.last().text)
        seekToChatTimestamp(c, 3)
        // A 3 s timestamp seeks the player to within half a second of 3 s.
        await { c.player.state.value.position in 2.5..3.5 }
    }

    @Test
    fun lanSearchFindsOnlySyncplayServers() {
        // A free port with nothing listening on it gives the search a closed port to skip.
        val closed = ServerSocket(0).use { it.localPort }
        val found = runBlocking { discoverSyncplayServers(setOf(serverPort, closed), listOf(InetAddress.getLoopbackAddress())) }
        // Only the running server is listed.
        assertEquals(listOf(LanServer("127.0.0.1", serverPort, null)), found)
    }
}
