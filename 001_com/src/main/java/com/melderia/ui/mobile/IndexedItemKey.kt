/*
 * Turns a list index into a key by applying the caller's function to the index and its item.
 */
package com.melderia.ui.mobile

class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) {
    operator fun invoke(index: Int): Any = key(index, items[index])
}
