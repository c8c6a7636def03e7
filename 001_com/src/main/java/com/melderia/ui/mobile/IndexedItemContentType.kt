/*
 * Gives each list index a content type, which is null for every valid index.
 */
package com.melderia.ui.mobile

class IndexedItemContentType<T>(
    private val items: List<T>,
) {
    operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
