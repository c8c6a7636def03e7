/*
 * Tests FileLocalLibrary over folders in a temporary directory, and PlaylistController playing
 * those files in a real MpvPlayer. The settings store and the library are lazy and share one
 * scope, so the first use in each test creates them after JUnit has set dir, and each test cancels
 * the scope in finally. clipFolder lays out a season folder with one copied clip and an English
 * .srt beside it, then adds that tree and an empty folder. The library's folders and files flows
 * are then awaited with a 15 s limit rather than read at once. The last test checks FileNames'
 * parsing rules on their own.
 */
package com.melderia.local

import com.melderia.data.desktopSettingsStore
import com.melderia.media.FileNames
import com.melderia.player.MpvPlayer
import com.melderia.player.MpvPlayerTest
import com.melderia.player.PlaybackState
import com.melderia.player.TrackType
import com.melderia.sync.MpvPlayerAdapter
import com.melderia.sync.PlaylistController
import com.melderia.sync.SyncController
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** The library over a real folder, and local files played through PlaylistController on libmpv. */
class LocalFilesTest {
    @TempDir
    lateinit var dir: File

    /**
     * SupervisorJob keeps one failing child from cancelling the store's and the library's other
     * work; each test cancels the whole scope at its end.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Lazy because dir is set only after construction; the config folder is created before the
     * store uses it.
     */
    private val store by lazy { desktopSettingsStore(File(dir, "config").apply { mkdirs() }, scope) }
    private val library by lazy {
        // stateIn without a start mode suspends until the settings flow has its first value, so
        // runBlocking hands the library a StateFlow that is already loaded.
        FileLocalLibrary(store, runBlocking { store.settings.stateIn(scope) }, scope)
    }

    /**
     * Blocks the test thread until the flow holds a value that matches what, then returns it, or
     * throws after 15 s.
     */
    private fun <T> StateFlow<T>.await(what: (T) -> Boolean): T = runBlocking { withTimeout(15_000) { first(what) } }

    /**
     * Each call builds a fresh controller over the given player; its SyncController gets an
     * adapter factory for that player and a check that always answers true.
     */
    private fun controller(player: MpvPlayer) =
        PlaylistController(player, library, store, scope, SyncController(scope, { MpvPlayerAdapter(player) }, { _, _ -> true }))

    /** A folder with "Show/Season 1/Show - 01.mkv" and its English sidecar; returns the clip's URI. */
    private fun clipFolder(): String {
        val season = File(dir, "videos/Show/Season 1").apply { mkdirs() }
        // copyTo throws if the target already exists, so clipFolder runs once per test's dir.
        val clip = File(MpvPlayerTest.clip).copyTo(File(season, "Show - 01.mkv"))
        // A one-cue SubRip file named after the clip's base name plus .en, which the player later
        // shows as an external English track.
        File(season, "Show - 01.en.srt").writeText("1\n00:00:00,000 --> 00:00:04,000\nHi\n")
        library.addFolder(File(dir, "videos").path)
        // An empty second folder, so folders reaches a size of 2 while files holds only the clip.
        library.addFolder(File(dir, "empty").apply { mkdirs() }.path)
        return FileLocalLibrary.uriOf(clip.toPath())
    }

    @Test
    fun addedFoldersListTheirVideosAndAnEmptyOneNothing(): Unit = try {
        val uri = clipFolder()
        library.folders.await { it.size == 2 }
        val files = library.files.await { it.isNotEmpty() }
        // Each file keeps its directory relative to the added folder, here Show/Season 1.
        assertEquals(listOf("Show - 01.mkv" to "Show/Season 1"), files.map { it.name to it.directory })
        assertEquals(uri, files.single().uri)
        // Sorting by name and reversing puts videos before empty, because v sorts after e.
        val (videos, empty) = library.folders.value.sortedBy { it.name }.reversed()
        // At the folder's root only the first level is listed, Show, not Season 1.
        assertEquals(listOf("Show"), LocalBrowse.subfoldersAt(files, videos, videos.path).map { it.name })
        assertTrue(LocalBrowse.inFolder(files, empty).isEmpty())
    } finally { scope.cancel() }

    @Test
    fun playLocalPlaysWithSidecarsAndResumesWhereTheFileWasLeft(): Unit = try {
        val uri = clipFolder()
        library.files.await { it.isNotEmpty() }
        // The first player's block returns its paused position, which the second player must
        // resume at.
        val left = MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no")).use { player ->
            val playlist = controller(player)
            playlist.playLocal(uri, inRoom = false)
            assertEquals("Show - 01.mkv", playlist.nowPlaying.value?.fileName)
            assertEquals(1, playlist.playerRequests.value)
            // Playing past 1.5 s puts the saved point clearly away from the start.
            player.state.await { it.url == uri && it.playing && it.position > 1.5 }
            // Waits until the English sidecar shows up as an external subtitle track.
            val tracks = player.tracks.await { t -> t.any { it.type == TrackType.SUBTITLE && it.external && it.lang == "en" } }
            // The sidecar once, and the player's title is the file's name, not its URI's.
            assertEquals(1, tracks.count { it.type == TrackType.SUBTITLE && it.external }, "$tracks")
            player.state.await { it.mediaTitle == "Show - 01" }
            // Pausing, then taking the paused state's position, gives the exact value the store
            // must save under the file's name; the loop below polls until it is stored, so the
            // second player can read it.
            player.isPaused = true
            val at = player.state.await(PlaybackState::paused).position
            runBlocking { while (store.allSeekPositions()["Show - 01.mkv"] != at) delay(50) }
            at
        }
        MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no")).use { player ->
            controller(player).playLocal(uri, inRoom = false)
            // From the start, the first position past 0.5 s would be about 0.5 s.
            val s = player.state.await { it.url == uri && it.fileLoaded && it.position > 0.5 }
            // The left position is past 1.5 s, so landing within 0.4 s of it rules out a start
            // from 0.
            assertEquals(left, s.position, 0.4)
        }
    } finally { scope.cancel() }

    @Test
    fun aFileThatCannotPlayIsReportedAndLeavesNothingPending(): Unit = try {
        MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no")).use { player ->
            val playlist = controller(player)
            // The file is never created, so the load fails.
            playlist.playLocal(FileLocalLibrary.uriOf(File(dir, "gone.mkv").toPath()), inRoom = false)
            // The failure shows up as an error message on the sync controller that names the file.
            playlist.sync.messages.await { m -> m.any { it.isError && "Couldn't play gone.mkv" in it.text } }
            // pending is null again after the failure, so no later load waits on this one.
            assertNull(playlist.pending)
        }
    } finally { scope.cancel() }

    @Test
    fun episodeNamesParse() {
        // The bracketed group and the quality tag are dropped, dots become spaces, and S02E05
        // gives season 2, episode 5.
        assertEquals(FileNames.Parsed("Show Name", 2, 5, null), FileNames.parse("[Grp] Show.Name.S02E05.1080p.mkv"))
        // With no season in the name, the folder path supplies the show and season 1, and the bare
        // 03 becomes episode 3.
        assertEquals(FileNames.Parsed("Show", 1, 3, null), FileNames.parseEpisode("03.mkv", "Show/Season 1"))
        // A year in parentheses becomes the year, with no season or episode.
        assertEquals(FileNames.Parsed("Movie", null, null, 2019), FileNames.parse("Movie (2019).mp4"))
        // parseEpisode gives null for a name that carries only a year.
        assertEquals(null, FileNames.parseEpisode("Movie.2019.mkv"))
        // normalize drops the directory, the group tag and the extension, turns dots and
        // underscores into spaces, and lowercases the rest.
        assertEquals("show name s02e05", FileNames.normalize("/x/[Grp] Show_Name.S02E05.mkv"))
    }
}
