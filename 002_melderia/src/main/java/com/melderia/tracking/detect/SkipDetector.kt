package com.melderia.tracking.detect

import com.melderia.DevicePlatform
import com.melderia.data.AppSettings
import com.melderia.local.SeekFrames
import com.melderia.media.SkipSegment
import com.melderia.sync.NowPlaying
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Finds the opening and ending by comparing episodes with each other.
 *
 * The same intro plays in every episode of a series, so matching one episode
 * against another recovers its position. A match is believed only when two
 * others agree within [AGREE_SECONDS].
 */
class SkipDetector(
    internal val decoder: AudioDecoder,
    private val cache: FingerprintCache,
    private val siblings: SiblingFinder,
    private val settings: StateFlow<AppSettings>,
    private val unmetered: () -> Boolean = { DevicePlatform.onUnmeteredNetwork },
) {

    // Decoding streams the file: never two at once.
    private val reading = Semaphore(permits = 1)

    // One Mutex per fingerprint, so the first skip coming through computes it
    // and the others wait, instead of decoding it twice.
    private val making = ConcurrentHashMap<String, Mutex>()
    private val failed: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The intro's and ending's positions in [np], compared against its siblings. */
    suspend fun detect(
        np: NowPlaying,
        duration: Double,
        kinds: Set<SkipSegment.Kind>,
    ): List<SkipSegment> {
        // No kinds, or a duration that isn't positive, returns nothing without touching the cache.
        if (kinds.isEmpty() || duration <= 0.0) {
            return emptyList()
        }
        val season = siblings.of(np) ?: return emptyList()
        val me = EpisodeFile(
            number = season.number,
            url = np.url,
            fileName = np.fileName,
            sizeBytes = np.sizeBytes,
            duration = duration,
            remote = !SeekFrames.canPreview(np.url),
        )
        // Kinds in declaration order, so the results come out in a stable order.
        return kinds
            .sortedBy { it.ordinal }
            .mapNotNull { kind -> find(me, season.others, kind) }
    }

    private suspend fun find(
        me: EpisodeFile,
        others: List<EpisodeFile>,
        kind: SkipSegment.Kind,
    ): SkipSegment? {
        // Matches already stored for this episode aren't compared again.
        val known = cache.observations(me.key, kind)
        val heard = mutableListOf<List<Span>>()

        for (other in others.take(MAX_PARTNERS)) {
            // An empty stored list still counts as a reading. Only a partner whose fingerprint
            // couldn't be had is skipped.
            val spans = known[other.key] ?: compare(me, other, kind) ?: continue
            heard += spans
            // Stops at the first two readings that agree, so the remaining partners are never
            // fingerprinted.
            agreed(heard)?.let { return SkipSegment(kind, it.start, it.end) }
        }

        // A series with only two episodes has nobody for a second opinion to
        // come from: its other match is all there is.
        if (others.size == 1) {
            // Only the first span of that single reading is taken. If the comparison failed,
            // nothing is returned.
            heard.singleOrNull()?.firstOrNull()?.let {
                return SkipSegment(kind, it.start, it.end)
            }
        }
        return null
    }

    /**
     * The longest span that two readings agree on, within [AGREE_SECONDS] at
     * both ends, averaged between the two.
     */
    private fun agreed(heard: List<List<Span>>): Span? {
        var best: Span? = null
        for (i in heard.indices) {
            for (j in i + 1 until heard.size) {
                for (a in heard[i]) {
                    for (b in heard[j]) {
                        // A difference of exactly AGREE_SECONDS still agrees.
                        if (abs(a.start - b.start) > AGREE_SECONDS) continue
                        if (abs(a.end - b.end) > AGREE_SECONDS) continue
                        // Readings (10, 95) and (12, 96) differ by 2 and 1 seconds, so they agree
                        // and give (11, 95.5).
                        val span = Span((a.start + b.start) / 2, (a.end + b.end) / 2)
                        // On equal length the earlier pair is kept.
                        if (best == null || span.end - span.start > best.end - best.start) {
                            best = span
                        }
                    }
                }
            }
        }
        return best
    }

    private suspend fun compare(
        me: EpisodeFile,
        other: EpisodeFile,
        kind: SkipSegment.Kind,
    ): List<Span>? {
        val mine = fingerprint(me, kind) ?: return null
        val theirs = fingerprint(other, kind) ?: return null

        val (min, max) = if (kind == SkipSegment.Kind.OPENING) OPENING_SECONDS else ENDING_SECONDS
        // Off the main thread: matching is CPU work.
        val runs = withContext(Dispatchers.Default) {
            FingerprintMatcher.runs(
                a = mine.points,
                b = theirs.points,
                minPoints = (min / 0.12390022675736961).roundToInt(),
                maxPoints = (max / 0.12390022675736961).roundToInt(),
            )
        }

        // Each span is measured in the timeline of the file it belongs to.
        val forMe = runs.map { toSpan(mine, it.aStart, it.aEnd) }
        val forThem = runs.map { toSpan(theirs, it.bStart, it.bEnd) }
        // Stored both ways, so when the other episode plays later this pair is read back instead
        // of compared again.
        cache.observe(me.key, other.key, kind, forMe)
        cache.observe(other.key, me.key, kind, forThem)
        return forMe
    }

    /**
     * Computed once, remembered, and fetched back for the next comparison.
     * An episode without a usable audio track stops trying there.
     */
    private suspend fun fingerprint(
        episode: EpisodeFile,
        kind: SkipSegment.Kind,
    ): FingerprintCache.Stored? {
        val id = "${episode.key}/$kind"
        if (id in failed) return null

        cache.fingerprint(episode.key, kind)?.let { return it }

        // Checked after the cache, so a stored fingerprint is used on any network. Only new
        // decoding of a remote file waits for an unmetered network, unless the setting allows any
        // network.
        if (episode.remote &&
            !settings.value.playback.detectOnAnyNetwork &&
            !unmetered()
        ) {
            // Not a failure: this only means "not now".
            return null
        }

        // Another skip may be asking for this same fingerprint: only the
        // first one computes it.
        val lock = making.computeIfAbsent(id) { Mutex() }
        return try {
            lock.withLock {
                // Checked again under the lock: a caller that waited finds the fingerprint the
                // first one saved and doesn't decode it again.
                cache.fingerprint(episode.key, kind) ?: make(episode, kind, id)
            }
        } finally {
            // Removes the entry only while it still maps to this Mutex, so the map doesn't keep
            // one lock per fingerprint and a newer caller's Mutex stays in place.
            making.remove(id, lock)
        }
    }

    private suspend fun make(
        episode: EpisodeFile,
        kind: SkipSegment.Kind,
        id: String,
    ): FingerprintCache.Stored? = reading.withPermit {
        // Cancelling the caller's job stops the decoding too, not just the
        // coroutine around it.
        val job = currentCoroutineContext()[Job]
        // Runs inside the reading permit, so only one episode is decoded at a time across all
        // detections.
        val made = withContext(Dispatchers.IO) { detectFingerprint(job, episode, this@SkipDetector, kind) }

        // A null result is remembered per episode and kind for this detector's lifetime, so a
        // broken file, or one with too few points, isn't decoded again. A cancellation throws
        // before reaching here and marks nothing.
        if (made == null) failed += id else cache.saveFingerprint(episode.key, kind, made)
        made
    }

    /** Preferred audio languages from the settings, comma-separated. */
    internal fun languages(): List<String> =
        settings.value.playback.audioLanguages
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    companion object {
        private const val TAG = "SkipDetector"

        /**
         * Range of shared-run lengths searched, in seconds, which compare converts into the matcher's points.
         */
        private val OPENING_SECONDS = 15.0 to 120.0
        private val ENDING_SECONDS = 15.0 to 450.0

        /** Partners compared before giving up. */
        private const val MAX_PARTNERS = 4

        /** How far apart, in seconds, two readings' ends may be and still agree. */
        const val AGREE_SECONDS = 3.0

        /** Fewest points a fingerprint needs to be kept. */
        internal const val MIN_POINTS = 121

        /** Start and length, in seconds, of the audio fingerprinted for [kind]. */
        fun window(duration: Double, kind: SkipSegment.Kind): Pair<Double, Double> = when (kind) {
            // A 2400-second episode scans 0 to 600, and a 1200-second one scans 0 to 300.
            SkipSegment.Kind.OPENING -> 0.0 to min(duration * 0.25, 600.0)
            // A 2400-second episode scans its last 450 seconds from 1950, and a 1200-second one
            // its last 300 from 900.
            SkipSegment.Kind.ENDING -> min(duration * 0.25, 450.0).let { duration - it to it }
        }

        /** Rounds to hundredths of a second. */
        private fun Double.round(): Double = (this * 100).roundToInt() / 100.0

        /**
         * Matcher positions are offset by the fingerprint's stored start to place them in the
         * file's timeline, then rounded, e.g. 1962.3456 becomes 1962.35.
         */
        private fun toSpan(fp: FingerprintCache.Stored, start: Int, end: Int) = Span(
            start = (fp.start + FingerprintMatcher.startSeconds(start)).round(),
            end = (fp.start + FingerprintMatcher.endSeconds(end)).round(),
        )
    }
}
