/*
 * Tests MpvPlayer against the real mpv library, using media files that ffmpeg writes into a
 * temporary directory. Each test builds a player, drives it with load, seek and pause calls, and
 * closes it through use. It then blocks on the player's state flow with the await extension until
 * a predicate holds or 15 s pass. The shared clip is made lazily on first use and reused by the
 * tests that ask for it, while other tests write their own files into the same directory. Times
 * are compared with a tolerance because mpv reports positions asynchronously.
 */
package com.melderia.player

import androidx.compose.ui.input.key.Key
import com.melderia.containerAt
import com.melderia.playback.PlaybackController
import com.melderia.playback.playbackAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.nio.file.Files
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Runs the real libmpv (Debian libmpv2) on a clip ffmpeg makes here. */
class MpvPlayerTest {
    /**
     * Null video and audio outputs and no hardware decoding let mpv run without a display or a
     * sound device.
     */
    private fun headless() = MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no"))

    /**
     * Returns the first state that matches, so callers can assert on its other fields. If none
     * arrives within 15 s, withTimeout throws and the test fails. runBlocking keeps the wait on
     * the test thread.
     */
    private fun Player.await(what: (PlaybackState) -> Boolean): PlaybackState =
        runBlocking { withTimeout(15_000) { state.first(what) } }

    @Test
    fun loadsAtStartSeeksPausesAndListsTracks(): Unit = headless().use { p ->
        p.load(clip, paused = true, start = 1.0)
        // Waits for all three conditions because fileLoaded can turn true before duration and
        // chapters are known.
        val s = p.await { it.fileLoaded && it.duration > 0 && it.chapters.size == 2 }
        // The clip's testsrc runs for 5 s, and the tolerance is 0.2 s.
        assertEquals(5.0, s.duration, 0.2)
        // The chapter metadata gives START=0 and START=2500 with TIMEBASE=1/1000, which is 0.0 and
        // 2.5 s.
        assertEquals(listOf(0.0, 2.5), s.chapters.map { it.time })
        // The start option only works when loadfile gets its options in the right place.
        p.await { abs(it.position - 1.0) < 0.1 }
        val tracks = p.tracks.value
        // Each mapped ffmpeg input becomes one track: one testsrc video, two sine audio tracks and
        // the srt subtitle.
        assertEquals(mapOf(TrackType.VIDEO to 1, TrackType.AUDIO to 2, TrackType.SUBTITLE to 1), tracks.groupingBy { it.type }.eachCount())
        assertEquals("subrip", tracks.single { it.type == TrackType.SUBTITLE }.codec)

        p.seek(3.0)
        p.await { abs(it.position - 3.0) < 0.1 }
        // After the seek from the start position 1.0 to 3.0, the undo position is the place the
        // seek left, 1.0.
        assertEquals(1.0, p.seekUndoPosition()!!, 0.1)
        p.isPaused = false
        p.await { it.playing && it.position > 3.3 }
        p.isPaused = true
        val paused = p.await { it.paused }.position
        // Playback was already past 3.3 when the pause was asked for, and the clip ends at 5.0.
        assertTrue(paused in 3.3..5.0)
        // currentPosition must agree with the paused state's position to within 0.3 s.
        assertEquals(paused, p.currentPosition(), 0.3)
    }

    @Test
    fun aRelativeSeekLandsWhereAskedBetweenKeyframes(): Unit = headless().use { p ->
        // Keyframes 10 s apart (-g 250 at 25 fps), so a seek lands between two.
        val out = File(dir, "gop.mkv")
        // With 12 s at 25 fps and -g 250, keyframes fall at 0 s and 10 s, so the target 2.0 + 5.0
        // = 7.0 lies between them.
        check(ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=12:size=64x48:rate=25",
            "-g", "250", "-c:v", "mpeg4", out.path).inheritIO().start().waitFor() == 0)
        p.load(out.path, paused = true, start = 2.0)
        p.await { it.fileLoaded && abs(it.position - 2.0) < 0.1 }
        p.seekRelative(5.0)
        // While seeking mpv reports the target; where it lands shows once the seek is done.
        p.await { abs(it.position - 7.0) < 0.1 }
        // The pause lets the seek settle. time-pos is then read straight from mpv, and it must
        // still be 7.0 rather than a keyframe time.
        Thread.sleep(500)
        assertEquals(7.0, p.propertyDouble("time-pos")!!, 0.1)
    }

    @Test
    fun aMissingFileReportsLoadFailed(): Unit = headless().use { p ->
        runBlocking {
            // UNDISPATCHED runs the collector up to its first suspension at once, so it is
            // subscribed before load is called.
            val failed = async(start = CoroutineStart.UNDISPATCHED) { p.events.filterIsInstance<PlayerEvent.LoadFailed>().first() }
            p.load(File(dir, "missing.mkv").path)
            withTimeout(15_000) { failed.await() }
        }
        // A failed load leaves the player reporting no file loaded.
        assertFalse(p.isFileLoaded)
    }

    @Test
    fun keysGoThroughTheControllerToThePlayer(): Unit = headless().use { p ->
        val controller = PlaybackController(p, { false }, {}, {}, {}, { "" }, { "" })
        p.load(clip, paused = true)
        p.await { it.fileLoaded && it.chapters.size == 2 }
        // Page Up jumps to the next chapter, Space plays.
        assertTrue(controller.perform(playbackAction(Key.PageUp)!!))
        p.await { abs(it.position - 2.5) < 0.1 }
        assertTrue(controller.perform(playbackAction(Key.Spacebar)!!))
        p.await { it.playing }
    }

    @Test
    fun theNextFileAfterOneThatEndedPlays(): Unit = headless().use { p ->
        p.load(clip, paused = false, start = 4.5)
        // Starting 0.5 s before the 5 s end, playback reaches the end quickly, and the state then
        // shows eofReached together with paused.
        p.await { it.eofReached && it.paused }
        p.load(clip, paused = false)
        p.await { it.playing && it.position > 0.5 }
        // mpv's own pause property is checked, so the new load must really clear the pause left by
        // the end of the file.
        assertEquals("no", p.propertyString("pause"))
    }

    @Test
    fun aSongWithCoverPlaysAtOnceWithoutAnAudioDevice(): Unit =
        MpvPlayer(mapOf("vo" to "null", "audio-device" to "alsa/none", "hwdec" to "no")).use { p ->
            val song = File(dir, "song.mp3")
            // A 5 s sine in MP3 with one PNG frame marked attached_pic, as a song with cover art.
            val ffmpeg = ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=duration=5",
                "-f", "lavfi", "-i", "testsrc=size=64x64:duration=1", "-map", "0", "-map", "1", "-frames:v", "1",
                "-c:a", "libmp3lame", "-c:v", "png", "-disposition:v", "attached_pic", song.path).inheritIO().start()
            check(ffmpeg.waitFor() == 0)
            p.load(song.path, paused = false)
            p.await { it.playing && it.position > 0.5 }
        }

    @Test
    fun theAudioLanguagesOfTheSettingsPickTheTrack(): Unit = headless().use { p ->
        val dual = File(dir, "dual.mkv")
        // Two audio tracks tagged eng first and jpn second, so picking jpn shows the settings
        // decide the choice, not the track order.
        check(ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=3:size=64x48",
            "-f", "lavfi", "-i", "sine=duration=3", "-f", "lavfi", "-i", "sine=frequency=300:duration=3", "-map", "0", "-map", "1",
            "-map", "2", "-metadata:s:a:0", "language=eng", "-metadata:s:a:1", "language=jpn", "-c:v", "mpeg4", "-c:a", "mp2", dual.path)
            .inheritIO().start().waitFor() == 0)
        // A Job of its own, so the container's work can be cancelled when the test ends.
        val job = Job()
        // The settings start with "jpn,ja".
        val c = containerAt(File(dir, "home"), CoroutineScope(Dispatchers.IO + job), p)
        // Polls every 50 ms until the container has pushed the language setting into mpv, so the
        // file is played only after that.
        runBlocking { withTimeout(15_000) { while (p.propertyString("alang") != "jpn,ja") delay(50) } }
        c.playlist.playLocal(dual.path, inRoom = false)
        p.await { it.fileLoaded }
        // The track list can lag behind fileLoaded, so this waits until an audio track shows up.
        runBlocking { withTimeout(15_000) { p.tracks.first { t -> t.any { it.type == TrackType.AUDIO } } } }
        assertEquals("jpn", p.tracks.value.single { it.type == TrackType.AUDIO && it.selected }.lang)
        job.cancel()
    }

    companion object {
        /**
         * One temporary directory serves every test. deleteOnExit removes a directory only if it
         * is empty when the JVM exits.
         */
        private val dir: File = Files.createTempDirectory("mpvtest").toFile().apply { deleteOnExit() }

        /** 5 s of testsrc picture, two sine tracks, a subrip track and chapters at 0 and 2.5 s. */
        val clip: String by lazy {
            // One subtitle cue from 0.5 s to 4 s.
            File(dir, "s.srt").writeText("1\n00:00:00,500 --> 00:00:04,000\nHello\n")
            File(dir, "c.txt").writeText(";FFMETADATA1\n[CHAPTER]\nTIMEBASE=1/1000\nSTART=0\nEND=2500\ntitle=One\n" +
                "[CHAPTER]\nTIMEBASE=1/1000\nSTART=2500\nEND=5000\ntitle=Two\n")
            val out = File(dir, "clip.mkv")
            // Runs in dir so that the relative names s.srt, c.txt and clip.mkv resolve there.
            val ffmpeg = ProcessBuilder(
                "ffmpeg", "-y", "-v", "error",
                "-f", "lavfi", "-i", "testsrc=duration=5:size=160x120:rate=25",
                "-f", "lavfi", "-i", "sine=duration=5", "-f", "lavfi", "-i", "sine=frequency=300:duration=5",
                "-i", "s.srt", "-i", "c.txt",
                "-map", "0", "-map", "1", "-map", "2", "-map", "3", "-map_chapters", "4",
                "-c:v", "mpeg4", "-c:a", "mp2", "-c:s", "srt", out.name,
            ).directory(dir).inheritIO().start()
            // Fails with this message if ffmpeg exits non-zero or leaves no output file.
            check(ffmpeg.waitFor() == 0 && out.isFile) { "ffmpeg (Debian package ffmpeg) could not make the clip" }
            out.path
        }
    }
}
