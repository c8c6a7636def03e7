/*
 * Adapts a two-argument key function to a per-index lookup over items.
 */
package com.melderia.ui.mobile

private class IndexedItemKey(
    val key: (Int, Any?) -> Any,
    val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
