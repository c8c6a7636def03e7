/*
 * Runs two full programs, each with an mpv player and its own settings folder, against one local
 * syncplay-server. It checks that the room's shared playlist, starting, stepping, pausing, saved
 * playlists and missing files behave alike on both sides. member builds a program and connects it,
 * startB drives a start in the room and collects both feeds, and await polls until each shared
 * state settles. Every test uses its own room name, so tests on the one server never see each
 * other's playlists. The last test checks the panel's helpers for ranges, drop targets and double
 * clicks.
 */
package com.melderia.sync

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.ui.input.key.Key
import com.melderia.AppContainer
import com.melderia.data.defaultSavedPlaylistName
import com.melderia.data.desktopSettingsStore
import com.melderia.player.MpvPlayer
import com.melderia.player.MpvPlayerTest
import com.melderia.playback.playbackAction
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.SyncSettings
import com.melderia.syncplay.SyncplayConfig
import com.melderia.ui.mobile.LastClick
import com.melderia.ui.mobile.loadSavedPlaylist
import com.melderia.ui.mobile.play
import com.melderia.ui.mobile.playlistDragTarget
import com.melderia.ui.mobile.rangeOf
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir

/** The room's shared playlist between two programs on syncplay-server, and the panel's rules. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SharedPlaylistTest {
    /**
     * One server is started when the class is built and serves every test, since the class has a
     * single instance for all of them.
     */
    private val servers = SyncplayServers()
    private val port = servers.start()
    private val scopes = HashMap<AppContainer, CoroutineScope>()
    private val players = ArrayList<MpvPlayer>()

    /**
     * The folder outlives each test, so a member made again under the same name finds its settings
     * and videos there.
     */
    @TempDir(cleanup = CleanupMode.NEVER)
    lateinit var dir: File

    /**
     * Runs once after all tests: coroutines first, then the mpv players, then the server
     * processes.
     */
    @AfterAll
    fun stop() {
        scopes.values.forEach { it.cancel() }
        players.forEach { it.close() }
        servers.close()
    }

    /** A program with [clips] in its one folder, in [room]; its settings stay in dir/[name]. */
    private fun member(name: String, room: String, vararg clips: String): AppContainer {
        // SupervisorJob keeps one failed child from cancelling the program's other work; this
        // scope also owns the settings store.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // No video or audio output and no hardware decoding, so the player needs no screen or
        // sound device.
        val player = MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no")).also { players += it }
        val c = AppContainer(desktopSettingsStore(File(dir, name).apply { mkdirs() }, scope), "test", player)
        scopes[c] = scope
        val folder = File(dir, "$name-videos")
        // Clips are copied only when the folder is new, so a program made again under its old name
        // copies nothing.
        if (folder.mkdirs()) clips.forEach { File(MpvPlayerTest.clip).copyTo(File(folder, it)) }
        c.local.addFolder(folder.path)
        // The room can refer to the clips only once the folder has been scanned and every clip is
        // listed.
        await { c.local.files.value.size == clips.size }
        c.sync.connect(SyncplayConfig("127.0.0.1", port, name, room, useTls = false))
        await { c.sync.room.value.status == ConnectionStatus.CONNECTED }
        return c
    }

    /**
     * Each name must match exactly one scanned file; a missing or doubled name throws.
     */
    private fun AppContainer.uris(vararg names: String) = names.map { n -> local.files.value.single { it.name == n }.uri }
    private fun AppContainer.files() = sync.room.value.playlist

    /** [alice] starts B.mkv in the room: both open it near its start and play. Returns what both feeds said meanwhile. */
    private fun startB(alice: AppContainer, bob: AppContainer): List<String> {
        // These are the feed sizes before the start, so only later messages are returned.
        val before = alice.sync.messages.value.size to bob.sync.messages.value.size
        alice.playlist.playLocal(alice.uris("B.mkv").single(), inRoom = true)
        for (c in listOf(alice, bob)) await { c.playlist.nowPlaying.value?.fileName == "B.mkv" && c.player.isFileLoaded }
        // The wait gives the room time to exchange states, so a late seek or pause would show up
        // before the checks.
        Thread.sleep(1_500)
        // Under 3 s and playing shows that neither an earlier position of 3.5 nor a pause was
        // carried into B.mkv.
        for (c in listOf(alice, bob)) assertTrue(c.player.currentPosition() < 3.0 && !c.player.isPaused)
        return (alice.sync.messages.value.drop(before.first) + bob.sync.messages.value.drop(before.second)).map { it.text }
    }

    @Test
    fun addedFilesReachTheOthersAndADropComesBack() {
        val alice = member("ann", "add", "A.mkv", "B.mkv", "C.mkv")
        val bob = member("bob", "add", "A.mkv", "B.mkv", "C.mkv")
        runBlocking { alice.playlist.addLocalFiles(alice.uris("A.mkv", "B.mkv"), null) }
        await { bob.files() == listOf("A.mkv", "B.mkv") }
        assertTrue(alice.sync.messages.value.any { it.text == "Added 2 files to the playlist" })
        // What a drop of the first row on the second does.
        bob.playlist.shared.move(0, 1)
        // With row 0 dropped on row 1, [A, B] becomes [B, A] on the other side.
        await { alice.files() == listOf("B.mkv", "A.mkv") }
        // Adding a file again adds nothing.
        runBlocking { alice.playlist.addLocalFiles(alice.uris("A.mkv", "C.mkv"), 0) }
        await { bob.files() == listOf("C.mkv", "B.mkv", "A.mkv") }
        assertTrue(alice.sync.messages.value.any { it.text == "1 file already in the playlist" })
        // Move up and down as a block, stopping at the ends.
        assertEquals(setOf(0, 1), alice.playlist.shared.shift(setOf(1, 2), -2))
        await { bob.files() == listOf("B.mkv", "A.mkv", "C.mkv") }
        assertEquals(setOf(2), alice.playlist.shared.shift(setOf(2), 1))
    }

    @Test
    fun anEntryPlayedForEveryoneLoadsOnBothAndRemovingOneKeepsItPlaying() {
        val alice = member("cid", "play", "A.mkv", "B.mkv")
        val bob = member("dee", "play", "A.mkv", "B.mkv")
        runBlocking { alice.playlist.addLocalFiles(alice.uris("A.mkv", "B.mkv"), null) }
        await { bob.files().size == 2 }
        play(alice.files(), alice, 1)
        for (c in listOf(alice, bob)) await { c.playlist.nowPlaying.value?.fileName == "B.mkv" && c.player.isFileLoaded }
        // Removing row 0 moves B.mkv to index 0; the room's current index follows, and nobody is
        // sent to another file.
        alice.playlist.shared.remove(setOf(0))
        await { bob.files() == listOf("B.mkv") && bob.sync.room.value.playlistIndex == 0 }
        assertEquals("B.mkv", bob.playlist.nowPlaying.value?.fileName)
    }

    @Test
    fun nextAndPreviousFileKeysStepTheRoomsPlaylistForEveryone() {
        val alice = member("ivy", "keys", "A.mkv", "B.mkv")
        val bob = member("jon", "keys", "A.mkv", "B.mkv")
        runBlocking { alice.playlist.addLocalFiles(alice.uris("A.mkv", "B.mkv"), null) }
        await { bob.files().size == 2 }
        play(alice.files(), alice, 0)
        await { bob.playlist.nowPlaying.value?.fileName == "A.mkv" }
        // N steps to the next entry and shift+N to the previous one; perform returns true when
        // handled, and each step reaches the other side through the room.
        assertTrue(alice.playback.perform(playbackAction(Key.N)!!))
        await { bob.playlist.nowPlaying.value?.fileName == "B.mkv" && bob.player.isFileLoaded }
        assertTrue(bob.playback.perform(playbackAction(Key.N, shift = true)!!))
        await { alice.playlist.nowPlaying.value?.fileName == "A.mkv" && alice.player.isFileLoaded }
    }

    @Test
    fun aFileStartedInAPausedRoomStartsAtItsOwnStartAndNobodyIsNamed() {
        val alice = member("ida", "paused", "A.mkv", "B.mkv")
        val bob = member("jon", "paused", "A.mkv", "B.mkv")
        alice.playlist.playLocal(alice.uris("A.mkv").single(), inRoom = true)
        for (c in listOf(alice, bob)) await { c.playlist.nowPlaying.value?.fileName == "A.mkv" && c.player.isFileLoaded && !c.player.isPaused }
        // One side pauses and seeks, and the other follows, before a new file is started.
        alice.player.isPaused = true
        await { bob.player.isPaused }
        alice.player.seek(3.5)
        await { bob.player.currentPosition() in 3.0..4.0 }
        Thread.sleep(1_000) // a server state or two
        val said = startB(alice, bob)
        // No new message may name the other user, report a pause, or mention a jump or a rewind;
        // on failure the collected texts are shown.
        assertTrue(said.none { "jon" in it || it.endsWith(" paused") || "jumped" in it || "Rewound" in it }, "$said")
    }

    @Test
    fun aFileItsStarterWatchedBeforeStartsAtItsStartForEveryoneAndNobodyIsNamed() {
        val alice = member("kay", "watched", "A.mkv", "B.mkv")
        val bob = member("lee", "watched", "A.mkv", "B.mkv")
        // This saved resume point for B.mkv must not be used by a start in the room.
        alice.playlist.saveSeekPosition("B.mkv", 3.5)
        val said = startB(alice, bob)
        assertTrue(said.none { "kay" in it || "lee" in it || "Rewound" in it }, "$said")
    }

    @Test
    fun withSharedPlaylistsOffTheRoomsPlaylistIsNeitherFollowedNorEditedFromHere() {
        val alice = member("kim", "own", "A.mkv", "B.mkv")
        val bob = member("lou", "own", "A.mkv", "B.mkv")
        runBlocking { bob.settingsStore.saveSync(SyncSettings(sharedPlaylists = false), autoReady = false) }
        await { !bob.sync.syncSettings.sharedPlaylists }
        runBlocking { alice.playlist.addLocalFiles(alice.uris("A.mkv", "B.mkv"), null) }
        await { bob.files().size == 2 }
        play(alice.files(), alice, 1)
        await { alice.playlist.nowPlaying.value?.fileName == "B.mkv" && alice.player.isFileLoaded }
        bob.playlist.shared.add(listOf("https://example.org/C.mkv"))
        Thread.sleep(1_500) // a server state or two
        assertEquals(null, bob.playlist.nowPlaying.value)
        // Alice's list still holds only her two files, so Bob's addition never reached the room.
        assertEquals(listOf("A.mkv", "B.mkv"), alice.files())
    }

    @Test
    fun aSavedPlaylistLoadsIntoTheRoomAfterARestartAndABlankNameGetsTheDefault() {
        val alice = member("eva", "saved", "A.mkv", "B.mkv")
        val bob = member("fin", "saved", "A.mkv", "B.mkv")
        runBlocking { alice.playlist.addLocalFiles(alice.uris("A.mkv", "B.mkv"), null) }
        await { alice.files().size == 2 }
        runBlocking {
            alice.settingsStore.savePlaylist("Evening", alice.files())
            // A blank name is replaced by a default built from the entries, as the check after the
            // restart shows.
            alice.settingsStore.savePlaylist("  ", listOf("/v/B.mkv"))
        }
        // Quit: the settings file is let go, as quitting the program does.
        alice.sync.disconnect()
        alice.scope.cancel()
        runBlocking { scopes.remove(alice)!!.coroutineContext[Job]!!.cancelAndJoin() }
        bob.playlist.shared.remove(setOf(0, 1))
        await { bob.files().isEmpty() }
        // The same name reuses the settings folder and the video folder.
        val again = member("eva", "saved", "A.mkv", "B.mkv")
        val saved = runBlocking { again.settingsStore.savedPlaylists.first() }
        assertEquals(listOf("Evening", defaultSavedPlaylistName(listOf("/v/B.mkv"))), saved.map { it.name })
        loadSavedPlaylist(again, saved.first())
        // Loading fills the room's playlist and puts its index on the first entry.
        await { bob.files() == listOf("A.mkv", "B.mkv") && bob.sync.room.value.playlistIndex == 0 }
    }

    @Test
    fun anEntryBobLacksIsNotFoundOnHisSideAndTheNextOnePlays() {
        val alice = member("gil", "lack", "A.mkv", "C.mkv")
        val bob = member("hal", "lack", "A.mkv")
        alice.playlist.playLocal(alice.uris("C.mkv").single(), inRoom = true)
        // Bob's side reports C.mkv as not found and shows an error instead of loading anything.
        await { bob.playlist.status.value == PlaylistStatus.NotFound("C.mkv") }
        assertTrue(bob.sync.messages.value.any { it.isError && it.text == "C.mkv isn't in your folders" })
        assertFalse(bob.player.isFileLoaded)
        // The next start is of a file Bob has, and his status turns to Playing for it.
        alice.playlist.playLocal(alice.uris("A.mkv").single(), inRoom = true)
        await { bob.playlist.nowPlaying.value?.fileName == "A.mkv" && bob.player.isFileLoaded }
        await { bob.playlist.status.value == PlaylistStatus.Playing("A.mkv") }
    }

    /**
     * A visible list row for the drop tests: 40 px tall, keyed by its own index and placed at the
     * given offset.
     */
    private fun row(index: Int, offset: Int) = object : LazyListItemInfo {
        override val index = index
        override val key: Any = index
        override val offset = offset
        override val size = 40
        override val contentType: Any? = null
    }

    @Test
    fun selectionDropAndDoubleClickRules() {
        assertEquals(setOf(2, 3, 4), rangeOf(4, 2))
        // Rows 3 to 7 are shown at offsets 0, 40, 80, 120 and 160.
        val rows = (3..7).map { row(it, (it - 3) * 40) }
        // Row 4 (offset 40) dragged 85 px down: its middle is over row 6.
        assertEquals(6, playlistDragTarget(4, 85f, rows, 9))
        // Dragged far past either end, the target stops at the first or the last row shown.
        assertEquals(3, playlistDragTarget(4, -500f, rows, 9))
        assertEquals(7, playlistDragTarget(4, 500f, rows, 9))
        assertEquals(5, playlistDragTarget(4, 500f, rows, 5))
        val click = LastClick()
        // The click on row 1 at 1000 ms is a first click; the one at 1400 is a second, being on
        // the same row within the 500 ms window.
        assertFalse(click.isSecond(1, 500, now = 1_000))
        assertTrue(click.isSecond(1, 500, now = 1_400))
        assertFalse(click.isSecond(1, 500, now = 1_500)) // a third click starts over
        // A click on another row starts over, and a click 600 ms later falls outside the 500 ms
        // window.
        assertFalse(click.isSecond(2, 500, now = 1_600))
        assertFalse(click.isSecond(2, 500, now = 2_200))
    }
}
