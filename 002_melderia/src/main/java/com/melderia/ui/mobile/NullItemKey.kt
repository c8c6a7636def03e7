package com.melderia.ui.mobile

/** The default per-item function of the lazy `items` call: yields null for every item. */
object NullItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(item: Any?): Any? = null
}
