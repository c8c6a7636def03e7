package com.melderia.ui.mobile

import androidx.compose.runtime.State

import com.melderia.local.LocalFile
import com.melderia.local.LocalMatcher

/**
 * Builds the matcher index from the current list of local files.
 */
private class BuildLocalIndex(
    val localFiles: State<List<LocalFile>>
) {
    /**
     * Takes the file list as it is when invoked; later changes need another call.
     */
    suspend fun invoke(): LocalMatcher.Index =
        LocalMatcher.Index(localFiles.value)
}
