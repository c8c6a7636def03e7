/*
 * Applies key to items[index]; an out-of-range index throws IndexOutOfBoundsException.
 */
package com.melderia.ui.mobile

internal class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
