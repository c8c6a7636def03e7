/*
 * Reorders and plays out per-sender voice packets, producing exactly one frame of PCM per poll
 * call or null. push files copied packets by sequence number into each sender's slot, measures
 * arrival jitter and flags late packets. poll adapts the target queue depth from that jitter and
 * lateness, then decodes the expected packet, merges two packets into one frame when the queue
 * runs long, or conceals a missing frame with FEC, PLC, pitch-period repetition or silence. The
 * map of slots is concurrent, and each slot's own state is read and changed only inside
 * synchronized(slot), so push and poll can run on different threads. A slot is only played after
 * it has buffered its target depth, and it is evicted after maxConcealment consecutive misses with
 * nothing queued.
 */
package com.melderia.voice

import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * minFrames and maxFrames bound each sender's target queue depth in frames, and maxConcealment is
 * the run of consecutive missed polls with an empty queue that evicts a sender.
 */
class VoiceJitterBuffer(
    private val frameSamples: Int = VoicePcm.frameSamples,
    private val minFrames: Int = 2,
    private val maxFrames: Int = 5,
    private val maxConcealment: Int = 75,
) {
            /**
             * All mutable state for one sender; every outer method reads or writes it while
             * holding this slot's monitor.
             */
            private inner class PeerSlot {
                val packets = TreeMap<Int, ByteArray>()
                /**
                 * Stays null until the slot is primed, then holds the sequence number that poll
                 * plays next.
                 */
                var nextSeq: Int? = null
                var primed = false
                /**
                 * With the defaults this starts at 2; the clamp keeps it between 1 and maxFrames
                 * even if minFrames is out of range.
                 */
                var target: Int = minFrames.coerceIn(1, maxFrames)
                val late = AtomicInteger(0)
                val missing = AtomicInteger(0)
                var concealRun = 0
                /**
                 * Hold frames emitted while the queue was empty without advancing nextSeq; poll
                 * later skips up to this many sequence numbers so latency does not grow.
                 */
                var underrunConcealed = 0
                var inLossBurst = false
                /**
                 * pollTick counts polls, and lastPushTick stores its value at the last push, so
                 * the gap between pushes can be measured in polls.
                 */
                var pollTick = 0L
                var lastPushTick = -1L
                var lastWallNano = 0L
                var lastArrivalMs = Long.MIN_VALUE
                var lastPushSeq = Int.MIN_VALUE
                /**
                 * Exponential average, weight 1/8, of how far arrival spacing differs from
                 * sequence spacing, in frames.
                 */
                var jitterFrames = 0.0
                var cleanRun = 0
                var accelerateCooldown = 0
                var acceleratedCount = 0
                var fecRecoveredCount = 0
                var plcCount = 0
                /**
                 * Loss window counters; decayLossWindowIfNeeded halves them, so recent packets
                 * weigh more in lossPercent.
                 */
                var windowReceived = 0
                var windowLost = 0
                /**
                 * Decoded samples not yet emitted, mainly what is left over after a merged frame.
                 */
                var pcmFifo = ShortArray(0)
                /**
                 * The last two frames' worth of emitted output, newest samples at the end; used
                 * for pitch repetition and edge smoothing.
                 */
                val history = ShortArray(frameSamples * 2)
                var historyFilled = 0
                var lastSample: Short = 0
                var lastRealRms = 0.0
                var wasConcealed = false

        /**
         * Shifts history left by the frame length and writes the frame's last samples at the end;
         * a frame longer than history keeps only its tail, filling history completely.
         */
        fun appendHistory(frame: ShortArray) {
            if (frame.isEmpty()) return
            val n = minOf(frame.size, history.size)
            val keep = history.size - n
            if (keep > 0) {
                System.arraycopy(history, history.size - keep, history, 0, keep)
            }
            System.arraycopy(frame, frame.size - n, history, keep, n)
            historyFilled = minOf(history.size, historyFilled + n)
            lastSample = frame.last()
        }

        /**
         * Grows the FIFO by allocating a new array and copying both parts into it.
         */
        fun pushFifo(samples: ShortArray) {
            if (samples.isEmpty()) return
            val next = ShortArray(pcmFifo.size + samples.size)
            System.arraycopy(pcmFifo, 0, next, 0, pcmFifo.size)
            System.arraycopy(samples, 0, next, pcmFifo.size, samples.size)
            pcmFifo = next
        }

        /**
         * Returns null while less than a whole frame is buffered; otherwise removes and returns
         * the oldest frame, leaving any remainder.
         */
        fun popFifoFrame(): ShortArray? {
            if (pcmFifo.size < frameSamples) return null
            val out = pcmFifo.copyOfRange(0, frameSamples)
            pcmFifo = pcmFifo.copyOfRange(frameSamples, pcmFifo.size)
            return out
        }

        fun recordReceived(count: Int = 1) {
            windowReceived += count
            decayLossWindowIfNeeded()
        }

        /**
         * Resetting cleanRun makes poll wait for 25 further clean polls before shrinking the
         * target.
         */
        fun recordLost(count: Int = 1) {
            missing.addAndGet(count)
            windowLost += count
            cleanRun = 0
            decayLossWindowIfNeeded()
        }

        /**
         * Once more than 200 events are counted, both halve, with received rounding up: 190
         * received and 11 lost become 95 and 5.
         */
        private fun decayLossWindowIfNeeded() {
            if (windowReceived + windowLost > 200) {
                windowReceived = (windowReceived + 1) shr 1
                windowLost = windowLost shr 1
            }
        }
    }

    /**
     * Map lookups and inserts need no lock; a slot's fields are guarded by the slot itself.
     */
    private val peers = ConcurrentHashMap<Long, PeerSlot>()

    fun clear() {
        peers.clear()
    }

    fun remove(sender: Long) {
        peers.remove(sender)
    }

    fun senderCount(): Int = peers.size

    /**
     * For one sender, an unknown sender reports minFrames; without a sender, the largest target
     * among primed senders is returned.
     */
    fun targetFrames(sender: Long? = null): Int {
        if (sender != null) return peers[sender]?.let { synchronized(it) { it.target } } ?: minFrames
        val active = peers.values.filter { it.primed }
        if (active.isEmpty()) return minFrames
        return active.maxOf { synchronized(it) { it.target } }
    }

    fun jitterMs(sender: Long? = null): Double {
        // Converts frames to milliseconds at 20 ms per frame.
        if (sender != null) return peers[sender]?.let { synchronized(it) { it.jitterFrames * 20.0 } } ?: 0.0
        return peers.values
            .filter { it.primed }
            .maxOfOrNull { synchronized(it) { it.jitterFrames * 20.0 } }
            ?: 0.0
    }

    /**
     * Sums the loss window of one sender or of all senders. Fewer than 5 events report 0; 45
     * received and 5 lost report 10.
     */
    fun lossPercent(sender: Long? = null): Int {
        var rec = 0
        var lost = 0
        if (sender != null) {
            val slot = peers[sender] ?: return 0
            synchronized(slot) {
                rec += slot.windowReceived
                lost += slot.windowLost
            }
        } else {
            for (slot in peers.values) {
                synchronized(slot) {
                    rec += slot.windowReceived
                    lost += slot.windowLost
                }
            }
        }
        val total = rec + lost
        if (total < 5) return 0
        return ((lost * 100.0) / total).roundToInt().coerceIn(0, 100)
    }

/**
 * Empty payloads are ignored. A new sender's slot is created on first push and stays unprimed
 * until its target depth is reached.
 */
fun push(sender: Long, sequence: Int, opus: ByteArray, arrivalTimeMs: Long = -1L) {
    if (opus.isEmpty()) return
    val slot = peers.getOrPut(sender) { PeerSlot() }
    val nowNano = System.nanoTime()
    synchronized(slot) {
        // A slot evicted by poll before this lock was taken is no longer mapped, so start again.
        if (peers[sender] !== slot) return push(sender, sequence, opus, arrivalTimeMs)
        if (slot.lastPushSeq != Int.MIN_VALUE) {
            // The clamp to ±16 keeps a big jump or reordering from swinging the jitter average.
            val seqDelta = (sequence - slot.lastPushSeq).coerceIn(-16, 16)
            if (seqDelta != 0) {
                // Observed spacing in frames: sender timestamps, else poll ticks, else wall clock
                val arrivalFrames = when {
                    // Sender timestamps are turned into frames at 20 ms each.
                    arrivalTimeMs >= 0L && slot.lastArrivalMs != Long.MIN_VALUE ->
                        (arrivalTimeMs - slot.lastArrivalMs) / 20.0
                    // Polls elapsed since the last push, taken as frames because each poll emits
                    // one frame.
                    slot.pollTick != slot.lastPushTick ->
                        (slot.pollTick - slot.lastPushTick).toDouble()
                    // Wall-clock spacing is limited to 10 frames, so a long silence adds at most a
                    // bounded step to the average.
                    slot.lastWallNano > 0L ->
                        ((nowNano - slot.lastWallNano) / 20_000_000.0).coerceIn(0.0, 10.0)
                    else -> seqDelta.toDouble()
                }
                // A packet one sequence later arriving 3 frames after the last gives a difference
                // of 2, moving a zero average to 0.25.
                val transitDiff = abs(arrivalFrames - seqDelta)
                slot.jitterFrames += (transitDiff - slot.jitterFrames) / 8.0
            }
        }
        // These are recorded before the late check, so late packets still serve as the reference
        // for the next spacing.
        slot.lastPushSeq = sequence
        slot.lastPushTick = slot.pollTick
        slot.lastWallNano = nowNano
        if (arrivalTimeMs >= 0L) {
            slot.lastArrivalMs = arrivalTimeMs
        }
        val expect = slot.nextSeq
        // Packets behind the playout point are dropped. Only those within maxFrames * 2 of it
        // count as late, and two late counts make poll raise the target.
        if (expect != null && sequence < expect) {
            if (sequence >= expect - maxFrames * 2) {
                slot.late.incrementAndGet()
                slot.cleanRun = 0
            }
            return
        }
        // The queue holds at most 32 packets; the lowest sequence number is evicted to make room.
        if (slot.packets.size >= 32) {
            slot.packets.pollFirstEntry()
        }
        slot.packets[sequence] = opus.copyOf()
        // Any arrival restarts the concealment run that would otherwise evict this sender.
        slot.concealRun = 0
        // Playout starts at the lowest buffered sequence once the queue reaches target depth;
        // until then poll returns null.
        if (!slot.primed && slot.packets.size >= slot.target) {
            slot.primed = true
            slot.nextSeq = slot.packets.firstKey()
        }
    }
}

    /**
     * The decode, plc and fec callbacks run while the slot lock is held. A null from decode
     * becomes silence.
     */
    fun poll(
        sender: Long,
        decode: (ByteArray) -> ShortArray?,
        plc: () -> ShortArray?,
        fec: (ByteArray) -> ShortArray?,
    ): JitterFrame? {
        val slot = peers[sender] ?: return null
        synchronized(slot) {
            if (!slot.primed) return null
            slot.pollTick++
            if (slot.accelerateCooldown > 0) slot.accelerateCooldown--

            val jitterTarget = ceil(slot.jitterFrames + 1.15).toInt().coerceIn(minFrames, maxFrames)

            // Target adaptation, where jitter 0.5 gives a jitter target of ceil(1.65) = 2. Two
            // late packets raise the target by at least one, up to the jitter target, capped at
            // maxFrames. Otherwise it grows to the jitter target, or shrinks by one after 25 clean
            // polls.
            if (slot.late.get() >= 2) {
                slot.target = minOf(maxFrames, maxOf(slot.target + 1, jitterTarget))
                slot.late.set(0)
                slot.cleanRun = 0
            } else if (jitterTarget > slot.target) {
                slot.target = jitterTarget
            } else if (slot.cleanRun >= 25 && slot.target > maxOf(minFrames, jitterTarget)) {
                slot.target = maxOf(minFrames, slot.target - 1)
                slot.cleanRun = 0
            }

            var next = slot.nextSeq ?: slot.packets.firstKey().also { slot.nextSeq = it }
            // Drops queued packets below the playout point, so firstKey is never behind next.
            if (slot.packets.isNotEmpty() && slot.packets.firstKey() < next) {
                slot.packets.headMap(next, false).clear()
            }

            // After hold frames, a gap before the first arrival is skipped by up to the number of
            // holds already played. With next 100, first 103 and 2 holds, 100 and 101 are skipped
            // and counted lost, leaving next at 102. plc is called once per skipped number and its
            // output is discarded.
            if (slot.underrunConcealed > 0 && slot.packets.isNotEmpty()) {
                val firstAvail = slot.packets.firstKey()
                if (firstAvail > next) {
                    val skipped = minOf(firstAvail - next, slot.underrunConcealed)
                    repeat(skipped) { plc() }
                    slot.recordLost(skipped)
                    next += skipped
                    slot.nextSeq = next
                    slot.underrunConcealed -= skipped
                }
            }

            val packet = slot.packets.remove(next)
            if (packet != null) {
                slot.concealRun = 0
                slot.underrunConcealed = 0
                slot.inLossBurst = false
                slot.recordReceived(1)
                slot.cleanRun += 1
                // The level of the last real frame is used later to judge whether concealment is
                // too quiet.
                val pcm1 = decode(packet) ?: silence()
                slot.lastRealRms = VoicePcm.rms(pcm1)

                // Drain a surplus packet by merging two frames into one
                val canAccelerate = slot.packets.size > slot.target &&
                    slot.accelerateCooldown == 0 &&
                    slot.packets.containsKey(next + 1)
                // A merge needs more packets queued than the target, no cooldown, and the
                // following sequence number present.
                if (canAccelerate) {
                    val packet2 = slot.packets.remove(next + 1)
                    if (packet2 != null) {
                        slot.nextSeq = next + 2
                        slot.recordReceived(1)
                        val pcm2 = decode(packet2) ?: silence()
                        slot.lastRealRms = VoicePcm.rms(pcm2)
                        // The cooldown counts down at the start of each poll, so a merge can recur
                        // at the earliest three polls later.
                        slot.accelerateCooldown = 3
                        slot.acceleratedCount++

                        val combined = combineWithFifo(slot, pcm1, pcm2)
                        // Smoothing applies only if the previous frame was concealed, to avoid a
                        // click at the seam.
                        val out = smoothBoundaryIfRecovered(slot, combined)
                        slot.wasConcealed = false
                        slot.appendHistory(out)
                        return JitterFrame(out, false, true)
                    }
                }

                // Routing through the FIFO emits leftovers from an earlier merge first; if less
                // than a frame is buffered, pcm1 is returned directly.
                slot.nextSeq = next + 1
                slot.pushFifo(pcm1)
                val out = slot.popFifoFrame() ?: pcm1
                val smoothed = smoothBoundaryIfRecovered(slot, out)
                slot.wasConcealed = false
                slot.appendHistory(smoothed)
                return JitterFrame(smoothed, false)
            }

            // remove(sender, slot) evicts only this exact slot, never one a concurrent push has
            // just created.
            slot.concealRun++
            if (slot.concealRun >= maxConcealment && slot.packets.isEmpty()) {
                peers.remove(sender, slot)
                return null
            }

            // Later packets are queued, so next is counted lost and skipped. The packet at next +
            // 1 is tried first for FEC, which is used only if it passes the level check.
            if (slot.packets.isNotEmpty()) {
                slot.inLossBurst = false
                slot.nextSeq = next + 1
                slot.underrunConcealed = 0
                slot.recordLost(1)
                val following = slot.packets[next + 1]
                if (following != null) {
                    val fecPcm = fec(following)
                    if (fecPcm != null && isUsableConcealment(slot, fecPcm)) {
                        slot.fecRecoveredCount++
                        val out = smoothConcealedFrame(slot, fecPcm)
                        slot.wasConcealed = true
                        slot.appendHistory(out)
                        return JitterFrame(out, true)
                    }
                }
                // With no usable FEC, buildConcealedFrame chooses between PLC, pitch repetition
                // and silence.
                slot.plcCount++
                val plcPcm = plc()
                val out = buildConcealedFrame(slot, plcPcm)
                slot.wasConcealed = true
                slot.appendHistory(out)
                return JitterFrame(out, true)
            }

            // The queue is empty, which is an underrun, not a known gap.
            slot.cleanRun = 0

            // Up to maxFrames hold frames are played without advancing nextSeq, in case the packet
            // is only delayed. The first hold with history counts as late. After that the slot
            // enters a loss burst and every poll advances nextSeq and counts a loss until a packet
            // arrives.
            if (!slot.inLossBurst) {
                slot.underrunConcealed++
                if (slot.underrunConcealed == 1 && slot.historyFilled > 0) {
                    slot.late.incrementAndGet()
                }
                if (slot.underrunConcealed <= maxFrames) {
                    val out = timeStretchHold(slot)
                    slot.wasConcealed = true
                    slot.appendHistory(out)
                    return JitterFrame(out, true)
                }
                slot.inLossBurst = true
                slot.underrunConcealed = 0
            }

            slot.nextSeq = next + 1
            slot.recordLost(1)
            slot.plcCount++
            val plcPcm = plc()
            val out = buildConcealedFrame(slot, plcPcm)
            slot.wasConcealed = true
            slot.appendHistory(out)
            return JitterFrame(out, true)
        }
    }

    /**
     * A snapshot; it does not take the slot locks.
     */
    fun primedSenders(): List<Long> = peers.filterValues { it.primed }.keys.toList()

    /**
     * Joins FIFO leftovers with both frames and compresses them by roughly one frame. With an
     * empty FIFO and two N-sample frames, between 3N/4 and N samples are removed; one frame is
     * emitted and up to N/4 samples stay queued. Inputs shorter than two frames fall back to the
     * fixed cross-fade.
     */
    private fun combineWithFifo(slot: PeerSlot, pcm1: ShortArray, pcm2: ShortArray): ShortArray {
        val totalLen = slot.pcmFifo.size + pcm1.size + pcm2.size
        val concat = ShortArray(totalLen)
        var pos = 0
        if (slot.pcmFifo.isNotEmpty()) {
            System.arraycopy(slot.pcmFifo, 0, concat, 0, slot.pcmFifo.size)
            pos += slot.pcmFifo.size
            slot.pcmFifo = ShortArray(0)
        }
        System.arraycopy(pcm1, 0, concat, pos, pcm1.size)
        pos += pcm1.size
        System.arraycopy(pcm2, 0, concat, pos, pcm2.size)

        if (totalLen < frameSamples * 2) {
            return wsolaCompressTwoFrames(pcm1, pcm2)
        }

        val compressed = wsolaCompressBuffer(concat)
        slot.pushFifo(compressed)
        // copyOf pads with zeros if the compressed result is shorter than a frame.
        return slot.popFifoFrame() ?: compressed.copyOf(frameSamples)
    }

    /**
     * Keeps the first quarter frame, cross-fades the next quarter frame into the segment bestShift
     * later, then copies the rest from after the shift. The output is shorter by bestShift samples
     * and ends with the input's last samples.
     */
    private fun wsolaCompressBuffer(concat: ShortArray): ShortArray {
        val headKeep = frameSamples / 4
        val overlap = frameSamples / 4
        val minShift = frameSamples * 3 / 4
        val maxShift = minOf(frameSamples, concat.size - headKeep - overlap - 1)
        // This fallback runs when the buffer is too short to search between 3/4 and one whole
        // frame of shift.
        if (maxShift <= minShift) return wsolaCompressTwoFrames(
            concat.copyOfRange(0, frameSamples),
            concat.copyOfRange(concat.size - frameSamples, concat.size),
        )

        val bestShift = findBestCorrelationShift(concat, headKeep, overlap, minShift, maxShift)
        val outLen = concat.size - bestShift
        val out = ShortArray(outLen)

        System.arraycopy(concat, 0, out, 0, headKeep)
        for (i in 0 until overlap) {
            val t = i.toDouble() / overlap
            // The raised-cosine weight rises from 0 towards 1 across the overlap.
            val w = 0.5 * (1.0 - cos(PI * t))
            val a = concat[headKeep + i].toDouble()
            val b = concat[headKeep + bestShift + i].toDouble()
            out[headKeep + i] = (a * (1.0 - w) + b * w).roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }

        val tailSrc = headKeep + bestShift + overlap
        val tailDst = headKeep + overlap
        val tailLen = outLen - tailDst
        if (tailLen > 0) {
            System.arraycopy(concat, tailSrc, out, tailDst, tailLen)
        }
        return out
    }

    /**
     * Builds one frame: the first quarter from frame1, the middle half cross-faded from frame1
     * into frame2 at the same positions, and the last quarter from frame2. Both inputs must hold
     * at least frameSamples samples.
     */
    private fun wsolaCompressTwoFrames(frame1: ShortArray, frame2: ShortArray): ShortArray {
        val n = frameSamples
        val out = ShortArray(n)
        val keep = n / 4
        val overlap = n - keep * 2

        System.arraycopy(frame1, 0, out, 0, keep)
        for (i in 0 until overlap) {
            val t = i.toDouble() / maxOf(overlap, 1)
            val w = 0.5 * (1.0 - cos(PI * t))
            val a = frame1[keep + i].toDouble()
            val b = frame2[keep + i].toDouble()
            out[keep + i] = (a * (1.0 - w) + b * w).roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        System.arraycopy(frame2, n - keep, out, n - keep, keep)
        return out
    }

    /**
     * Coarse search over every second shift using every second sample, then refinement within ±1
     * at full resolution. On equal scores the earlier shift wins.
     */
    private fun findBestCorrelationShift(
        buf: ShortArray,
        refStart: Int,
        overlap: Int,
        minShift: Int,
        maxShift: Int,
    ): Int {
        var bestShift = maxShift
        var bestScore = Double.NEGATIVE_INFINITY
        var s = minShift
        while (s <= maxShift) {
            val score = normalizedCorrelation(
                buf, refStart, refStart + s, overlap, 2,
            )
            if (score > bestScore) {
                bestScore = score
                bestShift = s
            }
            s += 2
        }
        for (refine in maxOf(minShift, bestShift - 1)..minOf(maxShift, bestShift + 1)) {
            val score = normalizedCorrelation(buf, refStart, refStart + refine, overlap, 1)
            if (score > bestScore) {
                bestScore = score
                bestShift = refine
            }
        }
        return bestShift
    }

    /**
     * Cosine similarity of two segments in the range -1 to 1, sampled every step samples. A
     * near-silent segment scores 0, so silence never wins a search.
     */
    private fun normalizedCorrelation(
        buf: ShortArray,
        aStart: Int,
        bStart: Int,
        len: Int,
        step: Int,
    ): Double {
        var dot = 0.0
        var eA = 0.0
        var eB = 0.0
        var i = 0
        while (i < len) {
            val a = buf[aStart + i].toDouble()
            val b = buf[bStart + i].toDouble()
            dot += a * b
            eA += a * a
            eB += b * b
            i += step
        }
        val denom = sqrt(eA * eB)
        return if (denom < 1e-6) 0.0 else dot / denom
    }

    /**
     * Rejects short frames. After a last real level above 250, it rejects frames quieter than
     * max(120, 22% of it), so a level of 1000 needs at least 220.
     */
    private fun isUsableConcealment(slot: PeerSlot, candidate: ShortArray): Boolean {
        if (candidate.size < frameSamples) return false
        if (slot.lastRealRms > 250.0) {
            val rms = VoicePcm.rms(candidate)
            if (rms < maxOf(120.0, slot.lastRealRms * 0.22)) return false
        }
        return true
    }

    /**
     * Preference order: a usable PLC frame, then pitch repetition while history and level allow
     * and the run is at most 8, then an unusable full-length PLC frame as is, then silence.
     */
    private fun buildConcealedFrame(slot: PeerSlot, plcPcm: ShortArray?): ShortArray {
        if (plcPcm != null && plcPcm.size == frameSamples && isUsableConcealment(slot, plcPcm)) {
            return smoothConcealedFrame(slot, plcPcm)
        }
        if (slot.historyFilled >= frameSamples / 4 && slot.lastRealRms > 80.0 && slot.concealRun <= 8) {
            return smoothConcealedFrame(slot, extrapolatePitchPeriod(slot))
        }
        if (plcPcm != null && plcPcm.size == frameSamples) return plcPcm
        return silence()
    }

    /**
     * Holds use pitch repetition above a lower level threshold (40) than buildConcealedFrame, else
     * silence.
     */
    private fun timeStretchHold(slot: PeerSlot): ShortArray {
        if (slot.historyFilled >= frameSamples / 4 && slot.lastRealRms > 40.0) {
            return smoothConcealedFrame(slot, extrapolatePitchPeriod(slot))
        }
        return silence()
    }

    /**
     * Finds the period p at which the newest minPeriod samples best match those p earlier, then
     * repeats the last period of history scaled by decay.
     */
    private fun extrapolatePitchPeriod(slot: PeerSlot): ShortArray {
        val hist = slot.history
        val n = minOf(slot.historyFilled, hist.size)
        val minPeriod = maxOf(40, frameSamples / 20)
        val maxPeriod = minOf(n / 2, frameSamples * 3 / 4)
        // If history is too short to search, the period becomes the filled length capped at one
        // frame.
        val period = if (maxPeriod <= minPeriod) {
            minOf(n, frameSamples).coerceAtLeast(1)
        } else {
            val tailStart = hist.size - minPeriod
            var bestP = (minPeriod + maxPeriod) / 2
            var bestCorr = Double.NEGATIVE_INFINITY
            var p = minPeriod
            while (p <= maxPeriod) {
                val corr = normalizedCorrelation(hist, tailStart - p, tailStart, minPeriod, 2)
                if (corr > bestCorr) {
                    bestCorr = corr
                    bestP = p
                }
                p += 2
            }
            bestP
        }

        // Decay is 0.92 on the first concealed poll and drops 0.08 per poll (0.84, 0.76, ...),
        // never below 0.35.
        val decay = (0.92 - (slot.concealRun - 1) * 0.08).coerceIn(0.35, 0.92)
        val out = ShortArray(frameSamples)
        val srcBase = hist.size - period
        for (i in 0 until frameSamples) {
            val sample = hist[srcBase + (i % period)]
            out[i] = (sample * decay).roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        // If the repeated period is below 35% of the last real level, the last frame-length of
        // history is repeated instead.
        if (slot.lastRealRms > 200.0 && VoicePcm.rms(out) < slot.lastRealRms * 0.35) {
            val n = minOf(frameSamples, n).coerceAtLeast(1)
            val origin = hist.size - n
            for (i in 0 until frameSamples) {
                val sample = hist[origin + (i % n)]
                out[i] = (sample * decay).roundToInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
        }
        return out
    }

    /**
     * If the first sample jumps more than 64 from the last emitted sample, the first up to 32
     * samples ramp from that level on a raised cosine. Otherwise the input array is returned
     * unchanged.
     */
    private fun smoothConcealedFrame(slot: PeerSlot, frame: ShortArray): ShortArray {
        if (slot.historyFilled == 0 || frame.isEmpty()) return frame
        val prev = slot.lastSample.toInt()
        val first = frame[0].toInt()
        if (abs(first - prev) <= 64) return frame
        val out = frame.copyOf()
        val ramp = minOf(32, out.size)
        for (i in 0 until ramp) {
            val t = (i + 1).toDouble() / (ramp + 1)
            val w = 0.5 * (1.0 - cos(PI * t))
            out[i] = (prev * (1.0 - w) + out[i] * w).roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }

    private fun smoothBoundaryIfRecovered(slot: PeerSlot, frame: ShortArray): ShortArray {
        if (!slot.wasConcealed || slot.historyFilled == 0 || frame.isEmpty()) return frame
        return smoothConcealedFrame(slot, frame)
    }

    /**
     * A frame of zero samples.
     */
    private fun silence(): ShortArray = ShortArray(frameSamples)
}
