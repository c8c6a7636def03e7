/*
 * Tests how AppContainer.skips finds and skips openings and endings, using ffmpeg-made audio
 * played through mpv with null outputs. Three sources are covered: audio detection over sibling
 * episodes, ffmetadata chapters, and AniSkip times, served by stubs/aniskip.py. Show matching goes
 * through stubs/animelists.py. The two Python scripts start lazily; a test that needs one reads
 * its property first. `container()` sets system properties only while AppContainer is being
 * constructed. `playPaused`, `playFrom` and `awaitPosition` drive the player and wait on the skips
 * state flows with timeouts. The last test checks the merge order, AniSkip's length rule and
 * FingerprintMatcher directly.
 */
package com.melderia.tracking

import com.melderia.AppContainer
import com.melderia.Logger
import com.melderia.data.PlaybackPrefs
import com.melderia.data.desktopSettingsStore
import com.melderia.local.FileLocalLibrary
import com.melderia.media.SkipSegment
import com.melderia.media.SkipSegment.Kind.ENDING
import com.melderia.media.SkipSegment.Kind.OPENING
import com.melderia.media.aniskip.AniSkipClient
import com.melderia.media.mal.MalMapping
import com.melderia.player.MpvPlayer
import com.melderia.sync.episodeFromFile
import com.melderia.tracking.detect.Fingerprinter
import com.melderia.tracking.detect.FingerprintMatcher
import java.io.File
import java.net.ServerSocket
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir

/**
 * Skipping openings and endings through AppContainer.skips: audio detection over episodes made
 * with ffmpeg, auto-skip, chapters, AniSkip against stubs/aniskip.py (the show matched through
 * stubs/animelists.py), an episode alone; then the rules underneath.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SkipsTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    lateinit var dir: File

    /**
     * Free loopback ports chosen by the OS and released at once, so the scripts can bind them.
     */
    private val aniSkipPort = ServerSocket(0).use { it.localPort }
    private val malPort = ServerSocket(0).use { it.localPort }
    /** The program pointed at the MyAnimeList stand-in. */
    private val malProperties = mapOf(
        "melderia.mal.clientId" to "mal-stand-in",
        "melderia.mal.authUrl" to "http://127.0.0.1:$malPort",
        "melderia.mal.apiUrl" to "http://127.0.0.1:$malPort/v2",
    )
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val players = ArrayList<MpvPlayer>()
    private val times by lazy { File(dir, "skip-times.json") }
    /**
     * Show 50001 has an opening at 4 to 16 s in episode 3, taken on a 30 s episode, which is the
     * length of the clips below. Show 50009, episode 1, has an opening timed on a 1,420 s file and
     * an ending timed on a 1,440 s file. These two lengths are used in `theRulesUnderneath`.
     */
    private val aniSkip: Process by lazy {
        times.writeText(
            """{"50001": {"3": [{"type": "op", "start": 4, "end": 16, "episodeLength": 30}]},
               "50009": {"1": [{"type": "op", "start": 0, "end": 20, "episodeLength": 1420},
                               {"type": "ed", "start": 1300, "end": 1390, "episodeLength": 1440}]}}""",
        )
        start("stubs/aniskip.py", "--port", "$aniSkipPort", "--times", times.path)
    }
    private val mal: Process by lazy {
        start("stubs/animelists.py", "--mal-port", "$malPort", "--catalog", "stubs/anime-catalog.json")
    }

    /**
     * stderr is merged into stdout. The first line must name a loopback URL, otherwise the script
     * is taken to have failed to start.
     */
    private fun start(vararg command: String): Process {
        val p = ProcessBuilder(listOf("python3") + command).redirectErrorStream(true).start()
        check(p.inputStream.bufferedReader().readLine()?.contains("http://127.0.0.1:") == true) { "${command[0]} did not start" }
        return p
    }

    @AfterAll
    fun stop() {
        scope.cancel()
        players.forEach { it.close() }
        // runCatching keeps a script that could not be started from failing `stop()`, so the other
        // cleanup still runs.
        if (runCatching { aniSkip }.isSuccess) aniSkip.destroy()
        if (runCatching { mal }.isSuccess) mal.destroy()
    }

    /**
     * A container whose home (and so its cache folder) and settings are its own, with AniSkip at
     * the stand-in and [properties] set while it is made.
     */
    private fun container(name: String, playback: PlaybackPrefs = PlaybackPrefs(), properties: Map<String, String> = emptyMap()): AppContainer {
        // The AniSkip script must be up before any container is made, because its URL is passed in
        // as a property.
        aniSkip
        val home = File(dir, name).apply { mkdirs() }
        val store = desktopSettingsStore(File(home, "config"), scope)
        // The playback preferences are saved before the container is built, so it starts with them
        // (for example `autoSkipAlone`).
        runBlocking { store.savePlayback(playback) }
        val player = MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no")).also { players += it }
        val set = properties + ("melderia.aniskip.url" to "http://127.0.0.1:$aniSkipPort") + ("user.home" to home.path)
        // The previous values are kept so that the properties, `user.home` included, last only
        // while this container is built. The values do not leak into later containers or tests.
        val old = set.keys.associateWith { System.getProperty(it) }
        set.forEach { (k, v) -> System.setProperty(k, v) }
        try {
            // The finally block restores the properties even if the constructor throws.
            return AppContainer(store, "test", player)
        } finally {
            old.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }
    }

    /** [seconds] of tones stepping every 0.25 s plus quiet noise, both picked by [seed]: one seed, one sound. */
    private fun tones(seed: Int, seconds: Int) = arrayOf(
        "-f", "lavfi", "-i",
        "aevalsrc='0.5*sin(2*PI*t*110*pow(2,4*mod(abs(sin(floor(t*4)*12.9898+$seed)*43758.5453),1)))':s=22050:d=$seconds",
        "-f", "lavfi", "-i", "anoisesrc=d=$seconds:a=0.05:seed=${seed + 1}:r=22050",
    )

    /**
     * Every output is re-encoded as mono 64 kb/s MP2 audio. `-y` overwrites an older file of the
     * same name.
     */
    private fun ffmpeg(out: File, vararg args: String): File {
        out.parentFile.mkdirs()
        val made = ProcessBuilder(listOf("ffmpeg", "-y", "-v", "error") + args + listOf("-ac", "1", "-c:a", "mp2", "-b:a", "64k", out.path))
            .inheritIO().start().waitFor()
        check(made == 0) { "ffmpeg could not make ${out.name}" }
        return out
    }

    /** One sound of [seconds] in a folder of its own; [chapters] is an ffmetadata text. */
    private fun clip(folder: String, name: String, seconds: Int, chapters: String? = null): File {
        // The tones take inputs 0 and 1, so the metadata file is input 2, hence `-map_chapters 2`.
        val meta = chapters?.let { File(dir, "$folder.txt").apply { writeText(it) } }
        val extra = if (meta == null) emptyArray() else arrayOf("-i", meta.path, "-map_chapters", "2")
        // `normalize=0` makes amix add the tone and the noise without scaling them down.
        return ffmpeg(File(File(dir, folder), name), *tones(5, seconds), *extra, "-filter_complex", "[0][1]amix=inputs=2:normalize=0")
    }

    /** Three 96-second episodes that open with the same 20 seconds, then go their own ways. */
    private val show: File by lazy {
        val folder = File(dir, "show")
        for (k in 1..3) {
            // Inputs 0 and 1 are the opening, seed 0 for every episode. Inputs 2 and 3 are the
            // body, seed 77k (77, 154 or 231), so the bodies differ. concat joins the 20 s opening
            // and the 76 s body into 96 s.
            ffmpeg(
                File(folder, "Tide Song - 0$k.mkv"), *tones(0, 20), *tones(77 * k, 76),
                "-filter_complex", "[0][1]amix=inputs=2:normalize=0[op];[2][3]amix=inputs=2:normalize=0[body];[op][body]concat=n=2:v=0:a=1",
            )
        }
        folder
    }

    /** Plays [file] from its start, pauses it once loaded, and gives the segments found for it. */
    private suspend fun playPaused(c: AppContainer, file: File): List<SkipSegment> {
        val uri = FileLocalLibrary.uriOf(file.toPath())
        c.playlist.playLocal(uri, inRoom = false)
        withTimeout(15_000) { while (!(c.player.isFileLoaded && c.player.state.value.url == uri)) delay(20) }
        // Pausing right after the load keeps the position near the start while detection runs, so
        // the tests can start from the segment themselves.
        c.player.isPaused = true
        // Up to 60 s is allowed for the first non-empty list of segments.
        return withTimeout(60_000) { c.skips.segments.first { it.isNotEmpty() } }
    }

    private fun playFrom(c: AppContainer, position: Double) {
        // The seek comes before the unpause, so playback resumes at `position`.
        c.player.seek(position)
        c.player.isPaused = false
    }

    private suspend fun awaitPosition(c: AppContainer, atLeast: Double) =
        withTimeout(15_000) { while (c.player.currentPosition() < atLeast) delay(50) }

    @Test
    fun theOpeningSharedWithTheOtherEpisodesIsHeardAndSkipJumpsPastIt(): Unit = runBlocking {
        val c = container("detect")
        // `single()` also asserts that no ending was found.
        val opening = playPaused(c, File(show, "Tide Song - 02.mkv")).single()
        assertEquals(OPENING, opening.kind)
        // The true opening is 0 to 20 s. Detection is allowed to be a few seconds off at either
        // edge.
        assertTrue(opening.start < 3.0 && opening.end in 17.0..21.0, "$opening")
        playFrom(c, opening.start)
        val prompt = assertNotNull(withTimeout(10_000) { c.skips.prompt.first { it != null } })
        assertEquals("Skip opening", prompt.label)
        c.skips.skip()
        // Reaching `end` − 0.5 soon after `skip()` shows that the player jumped there rather than
        // playing through.
        awaitPosition(c, opening.end - 0.5)
        assertNull(c.skips.prompt.value)
    }

    @Test
    fun withAutoSkipOnTheOpeningIsSkippedWithoutAsking(): Unit = runBlocking {
        val c = container("auto", PlaybackPrefs(autoSkipAlone = true))
        val opening = playPaused(c, File(show, "Tide Song - 03.mkv")).single()
        playFrom(c, opening.start)
        // No `skip()` call is made here: reaching the end of the opening with no prompt shows it
        // was skipped automatically.
        awaitPosition(c, opening.end - 0.5)
        assertNull(c.skips.prompt.value)
    }

    @Test
    fun aChapterNamedOpeningIsSkipped(): Unit = runBlocking {
        // TIMEBASE 1/1000 puts the chapter times in milliseconds, so the chapters are 0 to 20 s
        // ("Opening") and 20 to 40 s. The clip sits in a folder alone, so the expected segment can
        // come only from the chapter.
        val file = clip(
            "chaptered", "chaptered.mkv", 40,
            ";FFMETADATA1\n[CHAPTER]\nTIMEBASE=1/1000\nSTART=0\nEND=20000\ntitle=Opening\n" +
                "[CHAPTER]\nTIMEBASE=1/1000\nSTART=20000\nEND=40000\ntitle=Part A\n",
        )
        val c = container("chapters")
        // Exactly one segment is expected: the "Part A" chapter gives none.
        assertEquals(listOf(SkipSegment(OPENING, 0.0, 20.0)), playPaused(c, file))
        playFrom(c, 0.0)
        withTimeout(10_000) { c.skips.prompt.first { it != null } }
        c.skips.skip()
        // A target of 19.5 instead of 20 allows for where the jump lands.
        awaitPosition(c, 19.5)
    }

    @Test
    fun aMatchedShowTakesAniSkipsTimes(): Unit = runBlocking {
        // The MyAnimeList script must be running before the container is made with
        // `malProperties`.
        mal
        val file = clip("ferry", "Night Ferry - 03.mkv", 30)
        val c = container("aniskip", properties = malProperties)
        // The show is matched by a stored pick: Hoshizora Courier, MyAnimeList id 50001.
        c.settingsStore.saveMalMapping(MalService.mappingKey(episodeFromFile(file.name)!!), MalMapping(50001))
        // The mapping is awaited in the settings, so that the container already has it when
        // playback starts.
        withTimeout(5_000) { while (c.settings.value.malMappings.isEmpty()) delay(20) }
        // Episode 3 of show 50001 gives the 4 to 16 s opening. The clip is 30 s long, matching the
        // episodeLength in the times file.
        assertEquals(listOf(SkipSegment(OPENING, 4.0, 16.0)), playPaused(c, file))
    }

    @Test
    fun signedOutTheShowIsMatchedByThePublicSearchAndTakesAniSkipsTimes(): Unit = runBlocking {
        mal
        val file = clip("courier", "Hoshizora Courier - 03.mkv", 30)
        val c = container("public", properties = malProperties)
        // No stored pick and nobody signed in: the title search alone finds id 50001.
        assertEquals(listOf(SkipSegment(OPENING, 4.0, 16.0)), playPaused(c, file))
    }

    @Test
    fun anEpisodeWithNoSiblingsShowsNoSkipAndLogsNoError(): Unit = runBlocking {
        // Only log lines written after this point are checked.
        val before = Logger.lines().size
        val c = container("alone")
        // The file is played without pausing, so the position can be used as a clock.
        c.playlist.playLocal(FileLocalLibrary.uriOf(clip("lone", "Lone Star - 01.mkv", 30).toPath()), inRoom = false)
        // Detection starts 2 s after the file loads and ends at once without siblings.
        awaitPosition(c, 6.0)
        assertEquals(emptyList(), c.skips.segments.value)
        assertNull(c.skips.prompt.value)
        // The check matches warning or error tags (" W/" or " E/") from Skip, Episode or
        // Fingerprint sources.
        val warnings = Logger.lines().drop(before).filter { Regex(" [WE]/(Skip|Episode|Fingerprint)").containsMatchIn(it) }
        assertEquals(emptyList(), warnings)
    }

    @Test
    fun theRulesUnderneath(): Unit = runBlocking {
        // Per kind, the first source that has one wins: chapters, servers, AniSkip, detection.
        val skips = container("rules").skips
        skips.fromChapters = listOf(SkipSegment(OPENING, 10.0, 20.0))
        skips.fromServer = listOf(SkipSegment(OPENING, 11.0, 21.0), SkipSegment(ENDING, 80.0, 90.0))
        skips.fromAniSkip = listOf(SkipSegment(ENDING, 81.0, 91.0))
        skips.fromDetected = listOf(SkipSegment(ENDING, 82.0, 92.0), SkipSegment(OPENING, 12.0, 22.0))
        skips.merge()
        // The output lists the opening before the ending even though the detected source gives
        // them in the other order. With chapters present, the opening comes from chapters (10 to
        // 20). The ending comes from the server (80 to 90), because chapters have none.
        assertEquals(listOf(SkipSegment(OPENING, 10.0, 20.0), SkipSegment(ENDING, 80.0, 90.0)), skips.segments.value)
        skips.fromChapters = emptyList()
        skips.fromServer = emptyList()
        skips.merge()
        // With chapters and server emptied, the opening falls to detection (12 to 22), because
        // AniSkip has no opening. The ending falls to AniSkip (81 to 91).
        assertEquals(listOf(SkipSegment(OPENING, 12.0, 22.0), SkipSegment(ENDING, 81.0, 91.0)), skips.segments.value)

        // AniSkip's times count only for a file within 5 s of the length they were taken on.
        val client = AniSkipClient("http://127.0.0.1:$aniSkipPort")
        // 1,424 s is 4 s from the 1,420 s the opening was timed on, but 16 s from the ending's
        // 1,440 s, so only the opening counts.
        assertEquals(listOf(SkipSegment(OPENING, 0.0, 20.0)), client.skipTimes(50009, 1, 1424.0))
        // 1,444 s is 4 s from 1,440 s but 24 s from 1,420 s, so only the ending counts.
        assertEquals(listOf(SkipSegment(ENDING, 1300.0, 1390.0)), client.skipTimes(50009, 1, 1444.0))
        // A length of 0.0 keeps both entries.
        assertEquals(2, client.skipTimes(50009, 1, 0.0).size)
        // Episode 2 has no entry in the times file, so the result is empty.
        assertEquals(emptyList(), client.skipTimes(50009, 2, 1420.0))

        // The same 20 s of notes, at 5 s in one stream and 30 s in another, is found in both.
        val tune = notes(7, 20.0)
        val a = fingerprint(notes(1, 5.0) + tune + notes(2, 20.0))
        val b = fingerprint(notes(3, 30.0) + tune + notes(4, 10.0))
        val run = FingerprintMatcher.runs(a, b, minPoints = 121, maxPoints = 969).first()
        val aStart = FingerprintMatcher.startSeconds(run.aStart)
        val bStart = FingerprintMatcher.startSeconds(run.bStart)
        // Both starts are converted from fingerprint points to seconds and must land within 2 s of
        // where the tune was placed.
        assertTrue(abs(aStart - 5.0) < 2.0 && abs(bStart - 30.0) < 2.0, "$aStart $bStart")
        // The run in `a` must end near 5 + 20 = 25 s, within 2.5 s.
        assertTrue(abs(FingerprintMatcher.endSeconds(run.aEnd) - 25.0) < 2.5, "$run")
        // 45 s of unrelated notes must give no run at all.
        assertEquals(emptyList(), FingerprintMatcher.runs(a, fingerprint(notes(5, 45.0)), minPoints = 121, maxPoints = 969))
    }

    /** [seconds] of random notes, a quarter second each, at the fingerprinter's rate. */
    private fun notes(seed: Int, seconds: Double): ShortArray {
        val random = Random(seed)
        val rate = Fingerprinter.SAMPLE_RATE
        // One note lasts a quarter second of samples, that is SAMPLE_RATE / 4.
        val step = rate / 4
        var freq = 0.0
        // The initializer runs in index order, so `freq` set at each step boundary carries over to
        // the samples until the next one. It draws from 110·2^[0,4), which spans four octaves from
        // 110 Hz. An amplitude of 12,000 stays within Short range.
        return ShortArray((seconds * rate).toInt()) { i ->
            if (i % step == 0) freq = 110.0 * Math.pow(2.0, random.nextDouble(0.0, 4.0))
            (12000 * sin(2 * PI * freq * i / rate)).toInt().toShort()
        }
    }

    /**
     * The whole signal is consumed in one call before `finish()` produces the fingerprint.
     */
    private fun fingerprint(pcm: ShortArray): IntArray = Fingerprinter().apply { consume(pcm) }.finish()
}
