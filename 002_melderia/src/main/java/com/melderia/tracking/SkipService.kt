package com.melderia.tracking

import com.melderia.Logger
import com.melderia.data.AppSettings
import com.melderia.media.MediaSource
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
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Collects skippable segments (intro, outro, ...) for the playing file from its chapters, the
 * server, AniSkip and local detection, and either skips them automatically or offers a skip
 * button.
 */
class SkipService(
    private val scope: CoroutineScope,
    private val player: Player,
    private val nowPlaying: StateFlow<NowPlaying?>,
    private val mal: MalService,
    private val aniSkip: AniSkipClient,
    private val servers: StateFlow<List<MediaSource>>,
    private val room: StateFlow<RoomState>,
    private val roomSkip: StateFlow<RoomSkip>,
    private val settings: StateFlow<AppSettings>,
    private val notify: (String) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val detector: SkipDetector? = null,
) {
    private val _segments = MutableStateFlow<List<SkipSegment>>(emptyList())
    val segments: StateFlow<List<SkipSegment>> = _segments.asStateFlow()

    private val _prompt = MutableStateFlow<SkipPrompt?>(null)
    val prompt: StateFlow<SkipPrompt?> = _prompt.asStateFlow()

    /** AniSkip's answers, keyed by anime, episode and rounded duration. Empty answers are kept too. */
    private val known = ConcurrentHashMap<String, List<SkipSegment>>()

    private var url: String? = null
    private var lookup: Job? = null

    private var serverLookup: Job? = null

    private var fromChapters: List<SkipSegment> = emptyList()
    private var chaptersOf: List<Chapter>? = null
    private var fromServer: List<SkipSegment> = emptyList()
    private var fromAniSkip: List<SkipSegment> = emptyList()
    private var fromDetected: List<SkipSegment> = emptyList()
    private var detectJob: Job? = null

    private var promptJob: Job? = null
    // Keyed by segment start, so each segment is acted on at most once per file. Segments sharing
    // a start share one entry.
    private val handled = mutableSetOf<Double>()
    private val tries = mutableMapOf<Double, Pair<Int, Long>>()

    init {
        scope.launch { nowPlaying.collect { newFile(it) } }
        // Chapters can arrive after the file has loaded, so check every player update.
        scope.launch { player.state.collect { onState(it) } }
        // Start or stop local detection when the setting changes.
        if (detector != null) scope.launch {
            settings
                .map { it.playback.detectSkips }
                .distinctUntilChanged()
                .collect { if (it) url?.let { fileUrl -> detect(fileUrl) } else detectJob?.cancel() }
        }
    }

    /** Jumps past the prompted segment. Does nothing when no prompt is showing. */
    fun skip() {
        val current = _prompt.value ?: return
        dismiss()
        jumpPast(current.segment)
    }

    private fun dismiss() {
        promptJob?.cancel()
        _prompt.value = null
    }

    private fun newFile(np: NowPlaying?) {
        // The url changes first, so jobs still running see the mismatch and drop their results.
        url = np?.url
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
        if (np == null) return
        val fileUrl = np.url ?: return
        // The chapters may already be present when the file is announced.
        takeChapters(player.state.value)

        // Segment marks kept by the server for one of the file's copies.
        if (np.copies.isNotEmpty()) {
            serverLookup = scope.launch {
                val found = try {
                    np.copies.firstNotNullOfOrNull { copy ->
                        servers.value.firstOrNull { it.id == copy.serverId }?.skipSegments(copy.itemId)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that a file change stops the lookup instead of
                    // being treated as a failed one.
                    throw e
                } catch (e: Exception) {
                    null
                }
                // Results that arrive after the file has changed are dropped.
                if (found == null || url != fileUrl) return@launch
                fromServer = found
                merge()
            }
        }

        // AniSkip matches by runtime, so wait until the player knows the file's duration.
        val episode = np.episode ?: return
        lookup = scope.launch {
            try {
                // Suspends until the player reports this file as loaded with a known duration.
                val playback = player.state.first { it.url == fileUrl && it.fileLoaded && it.duration > 0 }
                val match = mal.identify(episode) ?: return@launch
                // Rounding lets nearly equal durations share one cached answer; a 1421.6 s file of
                // anime 21, episode 5 gives "21/5/1422". An empty answer is cached too, so it is
                // not asked for again.
                val key = "${match.anime.id}/${match.episode}/${playback.duration.roundToInt()}"
                val segments = known[key]
                    ?: aniSkip.skipTimes(match.anime.id, match.episode, playback.duration).also { known[key] = it }
                if (url != fileUrl) return@launch
                fromAniSkip = segments
                merge()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.w(TAG, "No skip times for ${episode.seriesName} ${episode.episode}: ${e.message}")
            }
        }

        // Local detection waits for the lookups above.
        detect(fileUrl)
    }

    private fun detect(fileUrl: String) {
        val detector = detector ?: return
        if (!settings.value.playback.detectSkips) return
        if (nowPlaying.value?.episode?.episode == null) return
        detectJob?.cancel()
        // Jobs that have already finished make joinAll return at once.
        val waitFor = listOfNotNull(serverLookup, lookup)
        detectJob = scope.launch {
            waitFor.joinAll()
            // Give late chapters a moment before deciding what is still missing.
            delay(CHAPTERS_SETTLE_MILLIS)
            if (url != fileUrl) return@launch
            val have = (fromChapters + fromServer + fromAniSkip).map { it.kind }.toSet()
            // Detection is skipped when every kind is already known.
            if (SkipSegment.Kind.entries.all { it in have }) return@launch
            val found = try {
                withTimeoutOrNull(DETECT_WHILE_PLAYING_MILLIS) { detector.detect(fileUrl) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.w(TAG, "Skip detection failed: ${e.message}")
                null
            }
            // A timeout or failure leaves the earlier results untouched.
            if (found == null || url != fileUrl) return@launch
            fromDetected = found
            merge()
        }
    }

    private fun merge() {
        // Each kind is taken from the first source that has it, in the order chapters, server,
        // AniSkip, detected, so one segment per kind survives. The result is sorted by start.
        val merged = listOf(fromChapters, fromServer, fromAniSkip, fromDetected)
            .let { sources ->
                SkipSegment.Kind.entries.mapNotNull { kind ->
                    sources.firstNotNullOfOrNull { source -> source.find { it.kind == kind } }
                }
            }
            .sortedBy { it.start }
        _segments.value = merged
    }

    /**
     * Adopt the chapter marks of the current file. Runs on every player update rather than
     * only on a new file, because the chapters can arrive after the file has loaded.
     */
    private fun takeChapters(state: PlaybackState) {
        if (state.url != url || !state.fileLoaded) return
        // Equal chapter lists are skipped, so repeated player updates do not merge again.
        if (state.chapters == chaptersOf) return
        chaptersOf = state.chapters
        fromChapters = ChapterSkips.from(state.chapters, state.duration)
        merge()
    }

    private fun onState(state: PlaybackState) {
        takeChapters(state)

        val range = _segments.value
        // Nothing is skipped or offered while paused or seeking.
        if (range.isEmpty() || state.url != url || !state.fileLoaded) return
        if (state.paused || state.seeking) return
        val position = state.position

        // Dismiss the prompt once playback leaves its segment.
        _prompt.value?.let { if (position !in it.segment.start..<it.segment.end) dismiss() }

        // Room members who follow the operators can't seek; their segments are only marked handled.
        val alone = !room.value.followsOperators

        range.forEach { segment ->
            if (segment.start in handled) return@forEach
            // Nothing is done before the start or within the last second of a segment.
            if (position < segment.start || position >= segment.end - 1) return@forEach
            val auto = if (roomSkip.value.inRoom) roomSkip.value.on else settings.value.playback.autoSkipAlone
            when {
                // No seek here, but the segment is still marked so it is not looked at again.
                !alone -> handled += segment.start
                auto -> autoSkip(segment, position)
                // A segment entered more than PROMPT_SECONDS after its start is marked handled
                // without a prompt.
                position < segment.start + PROMPT_SECONDS -> {
                    handled += segment.start
                    if (settings.value.playback.showSkipButton) offer(segment)
                }
                else -> handled += segment.start
            }
        }
    }

    private fun autoSkip(segment: SkipSegment, position: Double) {
        // Entered 12 s into a segment, it is marked handled without seeking.
        if (position >= segment.start + AUTO_WINDOW_SECONDS) {
            handled += segment.start
            return
        }
        // Jumps are at least RETRY_MILLIS apart and number at most MAX_TRIES. The first four
        // visits seek; the next one after the spacing marks the segment handled. Only the first
        // jump notifies.
        val (attempts, last) = tries[segment.start] ?: (0 to 0L)
        if (attempts > 0 && now() - last < RETRY_MILLIS) return
        if (attempts >= MAX_TRIES) {
            handled += segment.start
            return
        }
        tries[segment.start] = (attempts + 1) to now()
        jumpPast(segment)
        if (attempts == 0) notify("Skipped the ${segment.kind.label}")
    }

    private fun offer(segment: SkipSegment) {
        promptJob?.cancel()
        _prompt.value = SkipPrompt(segment)
        promptJob = scope.launch {
            delay(PROMPT_MILLIS)
            // A newer prompt for a different segment is left in place.
            if (_prompt.value?.segment == segment) _prompt.value = null
        }
    }

    private fun jumpPast(segment: SkipSegment) {
        val duration = player.state.value.duration
        // Don't seek onto or past the end of the file.
        val target = if (duration > 0 && segment.end >= duration - END_SLACK_SECONDS) duration - 0.5 else segment.end
        player.seek(target)
    }

    companion object {
        private const val TAG = "SkipService"

        /** How long the skip button stays on screen. */
        const val PROMPT_MILLIS = 3_000L

        /** A segment entered later than this after its start gets no prompt. */
        private const val PROMPT_SECONDS = PROMPT_MILLIS / 1000.0

        /** Auto-skip only within this many seconds of a segment's start. */
        private const val AUTO_WINDOW_SECONDS = 10.0

        /** Minimum spacing between auto-skip attempts. */
        private const val RETRY_MILLIS = 1_500L

        /** Auto-skip attempts per segment before giving up. */
        private const val MAX_TRIES = 4

        /** Segments ending this close to the end of the file skip to just before the end. */
        private const val END_SLACK_SECONDS = 2.0

        /** Time given to late chapters before local detection starts. */
        private const val CHAPTERS_SETTLE_MILLIS = 2_000L

        /** Longest a local detection run may take. */
        private const val DETECT_WHILE_PLAYING_MILLIS = 90_000L
    }
}
