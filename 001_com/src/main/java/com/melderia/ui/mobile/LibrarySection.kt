/*
 * Pairs a library item with its loaded items and an optional error message.
 */
package com.melderia.ui.mobile

import com.melderia.media.MediaItem

data class LibrarySection(
    val library: MediaItem,
    val items: List<MediaItem>,
    val error: String?
)
