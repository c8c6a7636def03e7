/*
 * Supplies a key function that ignores its item and always returns null.
 */
package com.melderia.ui.mobile

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
