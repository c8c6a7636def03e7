package com.melderia.tracking.detect

import com.melderia.Logger
import com.melderia.media.Redact
import com.melderia.media.SkipSegment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Runs the cancellable decode/listen part of skip detection.
 *
 * Returns null when the duration or the decode start is unknown, when too few
 * fingerprint points were collected, or when listening failed.
 */
internal suspend fun detectFingerprint(
    callerJob: Job?,
    episode: EpisodeFile,
    detector: SkipDetector,
    kind: SkipSegment.Kind,
): FingerprintCache.Stored? {
    // Captured before any suspension, so the completion handler interrupts this worker thread, not
    // the thread that happens to complete the job.
    val workerThread = Thread.currentThread()
    // Bridge coroutine cancellation into thread interruption for blocking
    // decoder I/O.
    val interruptOnCancel =
        callerJob?.invokeOnCompletion { workerThread.interrupt() }
    return try {
        val length = episode.duration ?: detector.decoder.duration(episode.url) ?: return null
        val (from, to) = SkipDetector.window(length, kind)
        val fingerprinter = Fingerprinter()
        val start =
            detector.decoder.decode(
                episode.url,
                from,
                to,
                detector.languages(),
                fingerprinter::consume,
                { (callerJob != null && !callerJob.isActive) || workerThread.isInterrupted },
            ) ?: return null
        // The decoder can stop early through the cancel predicate and still return a start; this
        // throws instead, so a partial fingerprint is never returned.
        currentCoroutineContext().ensureActive()
        val hashes = fingerprinter.finish()
        // Fewer than MIN_POINTS hashes gives null rather than a weak match.
        if (hashes.size >= SkipDetector.MIN_POINTS) {
            FingerprintCache.Stored(start, hashes)
        } else {
            null
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        // Detection is best-effort: log with tokens redacted and leave the
        // episode unmatched.
        Logger.w("SkipDetector", "Can't listen to ${episode.fileName}", Redact.tokens(error))
        null
    } finally {
        interruptOnCancel?.dispose()
        // Clear any pending interruption so it cannot leak into whatever this
        // pooled worker thread next runs.
        Thread.interrupted()
    }
}
