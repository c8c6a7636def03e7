/*
 * Loads a library's children into a LibrarySection, turning any thrown failure into an empty
 * section carrying an error message.
 */
package com.melderia.ui.mobile

import com.melderia.media.MediaItem
import com.melderia.media.MediaSource

internal suspend fun loadLibrarySection(source: MediaSource, library: MediaItem): LibrarySection {
    val loaded = runCatching { source.children(library) }
    // A generic message is used when the exception has none.
    return loaded.fold(
        onSuccess = { LibrarySection(library, it, null) },
        onFailure = { LibrarySection(library, emptyList(), it.message ?: "Couldn't load") },
    )
}
