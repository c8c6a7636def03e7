package com.melderia.tracking.detect

import kotlin.math.roundToInt

/**
 * Finds shared stretches between the fingerprints of two audio streams.
 * Votes are counted per code shift over an index of the second stream's
 * codes (codes occurring more often than [COMMON] are skipped), and run
 * detection happens only at the most-voted shifts.
 */
object FingerprintMatcher {

    /** Maximum number of differing code bits for two points to count as a match. */
    const val MAX_BIT_ERRORS = 6

    /** Codes that appear more often than this in the second stream vote for nothing. */
    private const val COMMON = 64

    /** Largest hole bridged inside one run. */
    const val MAX_GAP_SECONDS = 5.0

    /** Number of code shifts processed for run detection after the vote count. */
    private const val SHIFTS = 24
    /** Width of a sub-run that must contain at least [MIN_SUPPORT] hits at each end. */
    private const val SUPPORT = 8
    private const val MIN_SUPPORT = 4

    /** Minimum fraction of code hits inside an accepted run. */
    private const val MIN_DENSITY = 0.4

    /** Offsets added to a point's position for its start and end in seconds. */
    private const val START_OFFSET_SECONDS = 1.1
    private const val END_OFFSET_SECONDS = 0.95

    /**
     * The longest shared runs between two streams with a length of
     * [minPoints]..[maxPoints] points, taken from the most-voted code
     * shifts; at most [limit] runs that do not overlap in [a].
     */
    fun runs(a: IntArray, b: IntArray, minPoints: Int, maxPoints: Int, limit: Int = 3): List<SharedRun> {
        // Either stream without points can share nothing, so no index or votes are built.
        if (a.isEmpty() || b.isEmpty()) return emptyList()
        val index = HashMap<Int, MutableList<Int>>()
        // Silence codes are left out of the index, so silent stretches never vote for a shift.
        b.forEachIndexed { i, value ->
            if (value != Fingerprinter.SILENCE) index.getOrPut(value) { ArrayList(2) }.add(i)
        }
        // Every position of b whose code lies within ±2 of a code of a
        // votes for the shift between the two positions.
        val votes = HashMap<Int, Int>()
        for (i in a.indices) {
            val value = a[i]
            if (value == Fingerprinter.SILENCE) continue
            // Neighbours are taken by integer value, not by bit distance; one point of a can vote
            // up to five times for the same shift.
            for (d in -2..2) {
                val hits = index[value + d] ?: continue
                if (hits.size > COMMON) continue
                // The key is the b position minus the a position, so b[i + shift] lines up with
                // a[i].
                for (j in hits) votes.merge(j - i, 1, Int::plus)
            }
        }
        // With a hop of about 0.1239 s, 5.0 s rounds to 40 points.
        val gapPoints = (MAX_GAP_SECONDS / Fingerprinter.HOP_SECONDS).roundToInt()
        // A shift needs at least two votes, and only the 24 best are scanned; runs at other shifts
        // are never seen.
        val found = votes.entries
            .asSequence()
            .filter { it.value >= 2 }
            .sortedByDescending { it.value }
            .take(SHIFTS)
            .flatMap { runsAt(a, b, it.key, gapPoints) }
            .filter { it.length in minPoints..maxPoints }
            .sortedByDescending { it.length }
            .toList()
        val kept = ArrayList<SharedRun>()
        for (run in found) {
            // Longest first, a run is kept only if it shares no a point with a kept run; because
            // ends are exclusive, touching runs do not overlap.
            if (kept.none { overlap(it, run) > 0 }) kept.add(run)
            if (kept.size == limit) break
        }
        return kept
    }

    /** Finds shared stretches at a single code shift, bridging intra-run holes of up to [gapPoints]. */
    private fun runsAt(a: IntArray, b: IntArray, shift: Int, gapPoints: Int): List<SharedRun> {
        // Clamp so that both a[start] and b[start + shift] are valid; for shift -3, scanning
        // starts at a[3] and b[0].
        val start = maxOf(0, -shift)
        val length = minOf(a.size, b.size - shift) - start
        if (length <= 0) return emptyList()
        // A point hits when neither code is silence and the codes differ
        // in at most MAX_BIT_ERRORS bits; hits are kept as prefix sums.
        val cumulative = IntArray(length + 1)
        for (j in 0 until length) {
            val x = a[start + j]
            val y = b[start + j + shift]
            val hit = x != Fingerprinter.SILENCE && y != Fingerprinter.SILENCE && (x xor y).countOneBits() <= MAX_BIT_ERRORS
            cumulative[j + 1] = cumulative[j] + if (hit) 1 else 0
        }
        // A point is a hit exactly when the prefix sum rises across it.
        fun isHit(j: Int) = cumulative[j + 1] > cumulative[j]
        // Windows reaching past either end are clamped, so support near the edges counts fewer
        // points.
        fun hits(lo: Int, hi: Int) = cumulative[hi.coerceIn(0, length)] - cumulative[lo.coerceIn(0, length)]

        val result = mutableListOf<SharedRun>()
        var j = 0
        while (j < length) {
            if (!isHit(j)) { j++; continue }
            // Extend the run across gaps of up to gapPoints, then trim
            // both ends to hits with at least MIN_SUPPORT hits inside
            // SUPPORT points.
            var end = j
            var e = j + 1
            // A hit at most gapPoints after the last hit extends the run; a longer hole closes it.
            while (e < length && e - end <= gapPoints) {
                if (isHit(e)) end = e
                e++
            }
            var from = j
            // Leading hits without at least 4 hits in the 8 points from them on are dropped.
            while (from <= end && (!isHit(from) || hits(from, from + SUPPORT) < MIN_SUPPORT)) from++
            var to = end
            // Trailing hits are checked the same way, over the 8 points ending at them.
            while (to >= from && (!isHit(to) || hits(to - SUPPORT + 1, to + 1) < MIN_SUPPORT)) to--
            if (to >= from && hits(from, to + 1) >= (to + 1 - from) * MIN_DENSITY) {
                // The ends are exclusive and map back to absolute a positions; the b positions are
                // the same plus shift.
                result += SharedRun(start + from, start + to + 1, start + from + shift, start + to + 1 + shift)
            }
            // Scanning resumes after the untrimmed end, so runs at one shift never overlap.
            j = end + 1
        }
        return result
    }

    /** Seconds offset of a run point within the original recording. */
    fun startSeconds(point: Int) = point * Fingerprinter.HOP_SECONDS + START_OFFSET_SECONDS
    /**
     * endSeconds(10) = 10 × 0.1239 + 0.95 ≈ 2.19 s; startSeconds(10) ≈ 2.34 s.
     */
    fun endSeconds(point: Int) = point * Fingerprinter.HOP_SECONDS + END_OFFSET_SECONDS

    /**
     * Zero or negative when the runs are disjoint in a.
     */
    private fun overlap(a: SharedRun, b: SharedRun) =
        minOf(a.aEnd, b.aEnd) - maxOf(a.aStart, b.aStart)
}
