package com.melderia.tracking

import com.melderia.Logger
import com.melderia.media.SkipSegment
import com.melderia.tracking.detect.SkipDetector
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Fills only the marker kinds no other source covers. Any file change during a suspension leaves
 * the current markers untouched.
 */
internal suspend fun SkipService.runDetect(
    waitFor: List<Job>,
    fileUrl: String,
    detector: SkipDetector,
) {
    try {
        // Lets the given jobs finish first, so the missing set below sees what they stored.
        waitFor.forEach { it.join() }
        // Wait until this very file is loaded *before* judging which markers are missing.
        val state = player.state.first(isLoadedFile(fileUrl))
        delay(2000L)

        // A follower doesn't detect skip markers of its own.
        if (room.value.followsOperators) return

        // Kinds that no chapter, server or AniSkip marker covers.
        val missing = SkipSegment.Kind.entries.filter { kind ->
            listOf(fromChapters, fromServer, fromAniSkip).none { source -> source.any { it.kind == kind } }
        }.toSet()
        if (missing.isEmpty()) return

        val item = nowPlaying.value ?: return
        if (item.url != fileUrl) return

        val detected = detector.detect(item, state.duration, missing)
        // Detection is slow, so check again that a newer file's markers aren't overwritten.
        if (url == fileUrl) {
            // Keeps kinds that other sources cover out of the detected list.
            fromDetected = detected.filter { it.kind in missing }
            merge()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Logger.w("SkipService", "Couldn't listen for the opening and ending: ${e.message}")
    }
}
