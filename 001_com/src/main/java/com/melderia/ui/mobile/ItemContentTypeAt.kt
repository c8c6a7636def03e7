/*
 * Gives the content type of the item at an index; an out-of-range index throws.
 */
package com.melderia.ui.mobile

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
