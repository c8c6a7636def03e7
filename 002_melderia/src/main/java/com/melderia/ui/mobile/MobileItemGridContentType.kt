/*
 * Turns a per-item content-type function into an index lookup over items for a lazy grid.
 */
package com.melderia.ui.mobile

import com.melderia.media.MediaItem

internal class MobileItemGridContentType(
    private val contentType: (MediaItem) -> Any?,
    private val items: List<MediaItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
