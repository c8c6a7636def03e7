/*
 * Index-based key lookup for the recent row, applying key to the item at that index.
 */
package com.melderia.ui.mobile

class RecentRowKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key((items[index]))
}
