/*
 * Applies contentType to items[index]; an out-of-range index throws IndexOutOfBoundsException.
 */
package com.melderia.ui.mobile

internal class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
