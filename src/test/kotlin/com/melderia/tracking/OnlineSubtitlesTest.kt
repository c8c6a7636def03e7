/*
 * Checks online subtitle search, subtitle download, OpenSubtitles sign-in and the OpenSubtitles
 * file hash through a real AppContainer and mpv player. The lazy `clip` is made with ffmpeg, and
 * the lazy `server` runs stubs/subtitles.py on two loopback ports. `server` then points the app at
 * those ports through system properties. `container()` reads `server` before it builds an
 * AppContainer, so each container sees those properties. `hashByDefinition` computes the hash
 * independently of the app, and the search and hash tests compare against it. `stop()` cancels the
 * shared scope, closes every player, clears the properties and ends the script.
 */
package com.melderia.tracking

import androidx.compose.runtime.mutableStateOf
import com.melderia.AppContainer
import com.melderia.data.desktopSettingsStore
import com.melderia.local.FileLocalLibrary
import com.melderia.media.subtitles.OpenSubtitlesHash
import com.melderia.media.subtitles.SubtitleProvider
import com.melderia.player.MpvPlayer
import com.melderia.player.TrackType
import com.melderia.ui.mobile.signInOpenSubtitles
import java.io.File
import java.net.ServerSocket
import java.nio.channels.FileChannel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir

/** Online subtitles through AppContainer against the stand-in of stubs/subtitles.py. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OnlineSubtitlesTest {
    /**
     * The folder is kept after the run. With a per-class lifecycle, JUnit injects it once, so
     * every test in the class shares the same clip, subtitle folder and settings folders.
     */
    @TempDir(cleanup = CleanupMode.NEVER)
    lateinit var dir: File

    /**
     * Each port is a free one chosen by the OS and released at once, so the Python script can bind
     * it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val subdlPort = ServerSocket(0).use { it.localPort }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val players = ArrayList<MpvPlayer>()
    /**
     * The clip is 10 seconds of ffmpeg's test pattern at 160x120 and 5 fps. Its name carries the
     * title, season 1 and episode 2 that the default query is expected to read back. `check` fails
     * the test if ffmpeg exits non-zero.
     */
    private val clip by lazy {
        File(dir, "Starlight Harbor S01E02.mkv").also {
            check(ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=10:size=160x120:rate=5",
                "-c:v", "mpeg4", it.path).inheritIO().start().waitFor() == 0)
        }
    }
    /**
     * Starting the script is lazy so that the clip exists first: the clip's hash goes into
     * hashes.txt.
     */
    private val server: Process by lazy {
        val subs = File(dir, "subs").apply { mkdirs() }
        // An English and a French file for S01E02 give the search a language to filter out.
        for (lang in listOf("en", "fr")) {
            File(subs, "Starlight Harbor S01E02.$lang.srt").writeText("1\n00:00:00,500 --> 00:00:09,500\nHarbor lights ($lang)\n")
        }
        // A matching-language file for the wrong episode, S01E03, which the search must leave out.
        File(subs, "Starlight Harbor S01E03.en.srt").writeText("1\n00:00:00,500 --> 00:00:09,500\nNext week\n")
        // This pairs the clip's hash with the English S01E02 file. That file is the one expected
        // back with `exactHashMatch`.
        File(subs, "hashes.txt").writeText("${hashByDefinition(clip)} Starlight Harbor S01E02.en.srt\n")
        val p = ProcessBuilder("python3", "stubs/subtitles.py", "--port", "$port", "--subdl-port", "$subdlPort",
            "--api-key", "os-key", "--subdl-api-key", "subdl-key", "--user", "ann:pw", subs.path).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader()
        // The script prints one "listening" line per port, on stdout or on stderr merged into it.
        // Both must appear before any request is sent.
        repeat(2) { check(out.readLine()?.startsWith("listening") == true) { "the stand-in did not start" } }
        // The properties are set only after the script answers. Any AppContainer made through
        // `container()` is built after this point.
        System.setProperty("melderia.opensubtitles.url", "http://127.0.0.1:$port")
        System.setProperty("melderia.opensubtitles.apiKey", "os-key")
        System.setProperty("melderia.subdl.url", "http://127.0.0.1:$subdlPort")
        System.setProperty("melderia.subdl.downloadUrl", "http://127.0.0.1:$subdlPort")
        System.setProperty("melderia.subdl.apiKey", "subdl-key")
        p
    }

    @AfterAll
    fun stop() {
        scope.cancel()
        players.forEach { it.close() }
        listOf("opensubtitles.url", "opensubtitles.apiKey", "subdl.url", "subdl.downloadUrl", "subdl.apiKey")
            .forEach { System.clearProperty("melderia.$it") }
        // runCatching keeps a server that could not be started from failing `stop()`, so the rest
        // of the cleanup still runs.
        if (runCatching { server }.isSuccess) server.destroy()
    }

    private fun container(name: String): AppContainer {
        // Reading the lazy `server` starts the script and sets the properties before AppContainer
        // is built.
        server
        // mpv runs with null video and audio outputs and without hardware decoding, so it needs no
        // display or sound device. Registering the player lets `stop()` close it.
        val player = MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no")).also { players += it }
        return AppContainer(desktopSettingsStore(File(dir, name).apply { mkdirs() }, scope), "test", player)
    }

    /** The OpenSubtitles hash by its definition: size plus the first and last 64 KiB as 64-bit little-endian words. */
    private fun hashByDefinition(file: File): String {
        val bytes = file.readBytes()
        val chunk = minOf(65536, bytes.size)
        fun words(from: Int): Long = (0 until chunk step 8).sumOf { i ->
            (0 until 8).fold(0L) { acc, k ->
                val at = from + i + k
                acc or ((if (at < from + chunk) bytes[at].toLong() and 0xff else 0L) shl (8 * k))
            }
        }
        return "%016x".format(bytes.size.toLong() + words(0) + words(bytes.size - chunk))
    }

    @Test
    fun subtitlesFoundOnlineForThePlayingClipAreAttachedAndShown(): Unit = runBlocking {
        val c = container("search")
        c.playlist.playLocal(FileLocalLibrary.uriOf(clip.toPath()), inRoom = false)
        // This polls every 50 ms for up to 15 s, until mpv has the file loaded and the playlist
        // reports this clip as playing.
        withTimeout(15_000) { while (!(c.player.isFileLoaded && c.playlist.nowPlaying.value?.fileName == clip.name)) delay(50) }

        // The expected query is: title "Starlight Harbor" from the file name, language "en",
        // season 1, episode 2, and the hash of the clip's bytes.
        val query = c.onlineSubtitles.defaultQuery(c.playlist.nowPlaying.value)
        assertEquals(listOf("Starlight Harbor", "en", 1, 2, hashByDefinition(clip)),
            listOf(query.query, query.language, query.season, query.episode, query.movieHash))
        val results = c.onlineSubtitles.search(query)
        // Both services answer; the French and the next episode's files are left out, and the hash match leads.
        assertEquals(setOf(SubtitleProvider.OPENSUBTITLES, SubtitleProvider.SUBDL), results.map { it.provider }.toSet())
        assertTrue(results.all { it.language == "en" && it.releaseName == "Starlight Harbor S01E02.en" })
        // The hash match must come first. Taking `first()` is how the test picks the result a user
        // would see at the top.
        val best = results.first()
        assertTrue(best.exactHashMatch && best.provider == SubtitleProvider.OPENSUBTITLES)

        // `downloadAndAttach` returns the subtitle's file name. The track only has to show up
        // afterwards, so it is polled for below.
        assertEquals("Starlight Harbor S01E02.en.srt", c.onlineSubtitles.downloadAndAttach(best))
        withTimeout(10_000) {
            while (c.player.tracks.value.none {
                    // The track title is the release name followed by the provider in parentheses.
                    it.type == TrackType.SUBTITLE && it.selected && it.title == "Starlight Harbor S01E02.en (OpenSubtitles)"
                }) delay(50)
        }
    }

    @Test
    fun aWrongPasswordShowsTheServicesErrorAndTheRightOneSignsIn(): Unit = runBlocking {
        val c = container("signin")
        // The trailing space in the name is kept on purpose: the stored account is later expected
        // to have userName "ann".
        val user = mutableStateOf("ann ")
        val password = mutableStateOf("wrong")
        // `busy` starts true and `showLogin` starts true, so the assertions show that a failed
        // sign-in clears `busy` but leaves the login open.
        val busy = mutableStateOf(true)
        val showLogin = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        signInOpenSubtitles(c.onlineSubtitles, user, password, busy, showLogin, error)
        // The error text is the service's own message. It is checked right after the call, so the
        // failed attempt has finished by the time `signInOpenSubtitles` returns.
        assertEquals("Error, invalid username/password", error.value)
        assertEquals(false to true, busy.value to showLogin.value)
        assertNull(c.settings.value.openSubtitlesAccount)

        password.value = "pw"
        signInOpenSubtitles(c.onlineSubtitles, user, password, busy, showLogin, error)
        // The saved account is polled for rather than checked at once.
        withTimeout(5_000) { while (c.settings.value.openSubtitlesAccount?.userName != "ann") delay(20) }
        assertEquals(false, showLogin.value)
        c.onlineSubtitles.signOutOpenSubtitles()
        withTimeout(5_000) { while (c.settings.value.openSubtitlesAccount != null) delay(20) }
    }

    @Test
    fun theFileHashFollowsItsDefinition() {
        // 200,003 bytes is more than one 64 KiB chunk, so the head and tail differ. The tail
        // starts at 200,003 − 65,536 = 134,467, which is not a multiple of 8.
        val big = File(dir, "big.bin").apply { writeBytes(ByteArray(200_003) { (it * 7 + 3).toByte() }) }
        // 1,001 bytes is under one chunk, so the whole file counts as both head and tail. Its last
        // word holds just one real byte: 1,000 is the last step, and bytes 1,001 to 1,007 read as
        // zero.
        val small = File(dir, "small.bin").apply { writeBytes(ByteArray(1_001) { (it * 13 + 5).toByte() }) }
        for (f in listOf(big, small)) {
            assertEquals(hashByDefinition(f), OpenSubtitlesHash.compute(f.path))
            // The FileChannel overload must agree with the path overload.
            assertEquals(hashByDefinition(f), FileChannel.open(f.toPath()).use { OpenSubtitlesHash.compute(it) })
        }
        // An empty file has no hash: compute gives null, not the size-only value.
        assertNull(OpenSubtitlesHash.compute(File(dir, "empty.bin").apply { writeBytes(ByteArray(0)) }.path))
    }
}
