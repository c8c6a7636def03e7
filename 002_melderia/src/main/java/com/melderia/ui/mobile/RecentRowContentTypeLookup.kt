/*
 * Index-based content type lookup for the recent row, applying contentType to the item at that
 * index.
 */
package com.melderia.ui.mobile

class RecentRowContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType((items[index]))
}
