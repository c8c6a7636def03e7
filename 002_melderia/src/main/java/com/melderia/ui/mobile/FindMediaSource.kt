/*
 * Resolves a file through an optional media source; a thrown error, a null source or a non-Found
 * result all yield null.
 */
package com.melderia.ui.mobile

import com.melderia.media.MediaSource
import com.melderia.media.ResolveResult

private class FindMediaSource(
    private val mediaSource: MediaSource?,
    private val file: String
) {
    suspend fun invoke(): ResolveResult.Found? =
        runCatching { mediaSource?.findExact(file) }
            .getOrNull() as? ResolveResult.Found
}
