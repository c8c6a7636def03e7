package com.melderia.ui.mobile

/** Maps a lazy-list index to the content type of the item at that index. */
class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * items must be the same list the lazy list counts, or lookups go out of range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
