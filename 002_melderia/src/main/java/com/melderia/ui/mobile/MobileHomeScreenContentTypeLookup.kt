/*
 * Adapts a per-item contentType function into an index lookup; an index outside items throws.
 */
package com.melderia.ui.mobile

class MobileHomeScreenContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType((items[index]))
}
