package com.melderia.tracking

import com.melderia.Logger
import com.melderia.data.AppSettings
import com.melderia.media.MediaSource
import com.melderia.media.Redact
import com.melderia.media.SkipSegment
import com.melderia.media.aniskip.AniSkipClient
import com.melderia.player.Chapter
import com.melderia.player.PlaybackState
import com.melderia.player.Player
import com.melderia.sync.NowPlaying
import com.melderia.sync.RoomSkip
import com.melderia.syncplay.RoomState
import com.melderia.tracking.detect.SkipDetector
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * "Skip intro / outro" for what's on screen.
 *
 * For the playing file it gathers skip segments from the file's chapters, the
 * servers holding it, AniSkip and (optionally) audio detection, then watches the
 * playback position and either jumps straight past a segment or shows a Skip
 * button, depending on the settings.
 *
 * It follows [Player.state] and tracks the url it has matched, so a new episode
 * (or stopping) drops the previous times and looks up the next.
 *
 * In a room where playback follows the operators, nothing is skipped from here;
 * otherwise the room's skip setting (or, alone, the user's) decides auto-skip.
 */
class SkipService(
    private val scope: CoroutineScope,
    internal val player: Player,
    internal val nowPlaying: StateFlow<NowPlaying?>,
    private val mal: MalService,
    private val aniSkip: AniSkipClient,
    internal val servers: StateFlow<List<MediaSource>>,
    internal val room: StateFlow<RoomState>,
    private val roomSkip: StateFlow<RoomSkip>,
    private val settings: StateFlow<AppSettings>,
    private val notify: (String) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val detector: SkipDetector? = null,
    private val anilist: AniListService? = null
) {
    private val _segments = MutableStateFlow<List<SkipSegment>>(emptyList())
    val segments: StateFlow<List<SkipSegment>> = _segments.asStateFlow()

    private val _prompt = MutableStateFlow<SkipPrompt?>(null)
    val prompt: StateFlow<SkipPrompt?> = _prompt.asStateFlow()

    // Keyed by AniSkip lookup, kept across files so replaying an episode doesn't refetch.
    private val known = ConcurrentHashMap<String, List<SkipSegment>>()
    internal var url: String? = null
    private var lookup: Job? = null
    private var serverLookup: Job? = null

    internal var fromChapters: List<SkipSegment> = emptyList()
    private var chaptersOf: List<Chapter>? = null
    internal var fromServer: List<SkipSegment> = emptyList()
    internal var fromAniSkip: List<SkipSegment> = emptyList()
    internal var fromDetected: List<SkipSegment> = emptyList()

    private var detectJob: Job? = null
    private var promptJob: Job? = null

    // Segments we've already handled (skipped, prompted, or let elapse) for this file.
    private val handled = mutableSetOf<Double>()
    // Auto-skip attempts per segment: (number of seeks, when the last one was issued).
    private val tries = mutableMapOf<Double, Pair<Int, Long>>()

    private fun dismiss() {
        promptJob?.cancel()
        _prompt.value = null
    }

    init {
        scope.launch {
            nowPlaying.collect { np ->
                if (np?.url == url) return@collect
                newFile(np)
            }
        }
        scope.launch {
            player.state.collect { s -> onState(s) }
        }
        // Follow the "detect skips" setting while a file is already playing.
        if (detector != null) {
            scope.launch {
                settings.map { it.playback.detectSkips }.distinctUntilChanged().collect { on ->
                    if (!on) {
                        detectJob?.cancel()
                        detectJob = null
                        fromDetected = emptyList()
                        merge()
                    } else {
                        val fileUrl = url
                        if (fileUrl != null) detect(fileUrl)
                    }
                }
            }
        }
    }

    private fun newFile(np: NowPlaying?) {
        url = np?.url
        // Drop the previous file's lookups so a late result can't land on this one.
        lookup?.cancel()
        serverLookup?.cancel()
        detectJob?.cancel()
        dismiss()
        handled.clear()
        tries.clear()
        fromChapters = emptyList()
        chaptersOf = null
        fromServer = emptyList()
        fromAniSkip = emptyList()
        fromDetected = emptyList()
        _segments.value = emptyList()
        val file = np ?: return
        val fileUrl = file.url ?: return
        // Chapters may already be loaded.
        takeChapters(player.state.value)
        // Ask the servers holding copies of this file for their own skip segments.
        if (file.copies.isNotEmpty()) {
            serverLookup = scope.launch { loadNewFile(file, fileUrl) }
        }
        val info = file.episode ?: return
        lookup = scope.launch {
            try {
                // Wait until the player has loaded this url so the duration passed to AniSkip is
                // real.
                val ready = player.state.first { it.url == fileUrl && it.fileLoaded }
                // MAL is tried first. AniList is used only when it yields a MAL id, because
                // AniSkip is queried by MAL id.
                val (malId, episodeNum) = mal.identify(info)?.let { it.anime.id to it.episode } ?: run {
                    val al = anilist?.identify(info) ?: return@launch
                    val idMal = al.anime.idMal ?: return@launch
                    idMal to al.episode
                }
                // Rounding the duration into the key keeps cuts of different lengths apart, e.g. a
                // 1419.6 s file gives "…/1420" and never shares times with a 1380 s one. The cache
                // outlives file changes.
                val key = "$malId/$episodeNum/${ready.duration.roundToInt()}"
                val segs = known[key] ?: run {
                    val fetched = aniSkip.skipTimes(malId, episodeNum, ready.duration)
                    known[key] = fetched
                    fetched
                }
                // Never commit a result for a file we've already left.
                if (url != fileUrl) return@launch
                fromAniSkip = segs
                merge()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.w(TAG, "No skip times for ${info.seriesName} ${info.episode}: ${Redact.tokens(e.message)}")
            }
        }
        // Also try to find the segments from the audio itself.
        detect(fileUrl)
    }

    /**
     * Find the segments from the episode's audio, if the setting is on and the
     * file is a numbered episode. Runs after the other lookups have finished.
     */
    private fun detect(fileUrl: String) {
        val detector = detector ?: return
        if (!settings.value.playback.detectSkips) return
        if (nowPlaying.value?.episode?.episode == null) return
        detectJob?.cancel()
        // Wait for the other lookups before detecting.
        val waitFor = listOfNotNull(serverLookup, lookup)
        detectJob = scope.launch { runDetect(waitFor, fileUrl, detector) }
    }

    // Per kind, the first source that has one wins: chapters, servers, AniSkip, detection.
    internal fun merge() {
        // At most one segment per kind survives, ordered by start time.
        _segments.value = SkipSegment.Kind.entries.mapNotNull { kind ->
            listOf(fromChapters, fromServer, fromAniSkip, fromDetected).firstNotNullOfOrNull { src ->
                src.firstOrNull { it.kind == kind }
            }
        }.sortedBy { it.start }
    }

    private fun takeChapters(ps: PlaybackState) {
        // State left over from the previous file, or a file not yet loaded, must not supply
        // chapters.
        if (ps.url != url || !ps.fileLoaded) return
        val chapters = ps.chapters
        // Player state arrives often. Segments are recomputed only when the chapter list actually
        // changes.
        if (chapters == chaptersOf) return
        chaptersOf = chapters
        fromChapters = ChapterSkips.from(chapters, ps.duration)
        merge()
    }

    private fun onState(ps: PlaybackState) {
        takeChapters(ps)
        val segs = _segments.value
        // Updates while paused or mid-seek are ignored, so a position from before a seek lands
        // can't trigger another skip.
        if (segs.isEmpty() || ps.url != url || !ps.fileLoaded || ps.paused || ps.seeking) return
        val pos = ps.position

        val p = _prompt.value
        // The prompt only stays up while the position is inside its segment.
        if (p != null && (pos < p.segment.start || pos >= p.segment.end)) dismiss()

        val canSeek = !room.value.followsOperators

        for (seg in segs) {
            // Segments are tracked by start time, so two segments with the same start count as
            // one.
            if (seg.start in handled) continue
            // The last second of a segment is never acted on. For a 90–180 segment, position 179.3
            // does nothing, so a seek that lands just short of the end isn't chased again.
            if (pos < seg.start || pos >= seg.end - 1) continue
            // In a room the room's setting wins, even when the user's own auto-skip is off.
            val auto = if (roomSkip.value.inRoom) roomSkip.value.on else settings.value.playback.autoSkipAlone
            when {
                // Playback follows the room's operators: don't move it from here.
                !canSeek -> handled += seg.start
                auto -> autoSkip(seg, pos)
                else -> {
                    // Example: for a segment starting at 90, a position of 93 or later marks it
                    // handled with no button.
                    if (pos >= seg.start + PROMPT_SECONDS) {
                        // Joined or opened mid-segment: too late to skip sensibly.
                        handled += seg.start
                    } else {
                        // Marked handled before offering, so the button appears at most once per
                        // segment per file.
                        handled += seg.start
                        if (settings.value.playback.showSkipButton) offer(seg)
                    }
                }
            }
        }
    }

    /** Keep seeking past a segment until the seek takes. */
    private fun autoSkip(seg: SkipSegment, pos: Double) {
        // Example: for a segment starting at 90, a position of 100 or later gives up without
        // seeking.
        if (pos >= seg.start + AUTO_WINDOW_SECONDS) {
            // Too far in: give up on this segment.
            handled += seg.start
            return
        }
        val (count, last) = tries[seg.start] ?: (0 to 0L)
        // The seek lands asynchronously: allow a re-seek only once it's settled.
        if (count > 0 && now() - last < RETRY_MILLIS) return
        if (count >= MAX_TRIES) {
            handled += seg.start
            return
        }
        tries[seg.start] = (count + 1) to now()
        jumpPast(seg)
        // Notify only on the first seek so retries don't repeat the message.
        if (count == 0) notify("Skipped the ${seg.kind.label}")
    }

    private fun offer(seg: SkipSegment) {
        promptJob?.cancel()
        _prompt.value = SkipPrompt(seg)
        promptJob = scope.launch {
            delay(PROMPT_MILLIS)
            // Only clear the prompt if it still shows this segment.
            if (_prompt.value?.segment == seg) _prompt.value = null
        }
    }

    /** The user pressed "Skip …" — jump past the segment they were offered. */
    fun skip() {
        // Without a visible prompt, pressing Skip does nothing.
        val prompt = _prompt.value ?: return
        dismiss()
        jumpPast(prompt.segment)
    }

    private fun jumpPast(seg: SkipSegment) {
        val duration = player.state.value.duration
        // Example: with a 1420 s duration, a segment ending at 1419 seeks to 1419.5 rather than
        // 1419. An unknown duration (0) seeks to seg.end.
        val target = if (duration > 0 && seg.end >= duration - END_SLACK_SECONDS)
            duration - 0.5 else seg.end
        player.seek(target)
    }

    companion object {
        private const val TAG = "SkipService"
        /** A Skip press is only offered inside the first part of a segment. */
        private const val PROMPT_SECONDS = 3.0
        /** Auto-skip gives up chasing a segment this far in. */
        private const val AUTO_WINDOW_SECONDS = 10.0
        /** Minimum gap between seek attempts while auto-skipping. */
        private const val RETRY_MILLIS = 1500L
        /** Seek attempts per segment before giving up. */
        private const val MAX_TRIES = 4
        /** How long the Skip button stays on screen. */
        const val PROMPT_MILLIS = 3000L
        /** A segment ending within this many seconds of the end skips to the end. */
        private const val END_SLACK_SECONDS = 2.0
        private const val CHAPTERS_SETTLE_MILLIS = 2000L
        private const val DETECT_WHILE_PLAYING_MILLIS = 90000L
    }
}
