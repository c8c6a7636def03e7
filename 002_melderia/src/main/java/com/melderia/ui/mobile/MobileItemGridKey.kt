/*
 * Turns a per-item key function into an index lookup over items for a lazy grid.
 */
package com.melderia.ui.mobile

import com.melderia.media.MediaItem

internal class MobileItemGridKey(
    private val key: (MediaItem) -> Any,
    private val items: List<MediaItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
