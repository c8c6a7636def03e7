/*
 * Tries the now-playing item's source copies in order, asking each matching server for skip
 * markers; the first non-empty list becomes the server markers and is merged.
 */
package com.melderia.tracking

import com.melderia.Logger
import com.melderia.sync.NowPlaying
import java.util.concurrent.CancellationException

internal suspend fun SkipService.loadNewFile(np: NowPlaying, fileUrl: String) {
    // The first source copy that returns markers wins.
    for (copy in np.copies) {
        val src = servers.value.find { it.key == copy.sourceKey } ?: continue
        val server = try {
            src.skipSegments(copy.itemId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w("SkipService", "No markers from ${src.displayName}: ${e.message}")
            continue
        }
        if (server.isNotEmpty()) {
            // If the service's url changed during the suspending fetch, these markers are not
            // stored.
            if (url == fileUrl) {
                fromServer = server
                merge()
            }
            break
        }
    }
}
