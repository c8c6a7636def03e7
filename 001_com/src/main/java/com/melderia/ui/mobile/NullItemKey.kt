/*
 * Key function that returns null for every item, ignoring its argument.
 */
package com.melderia.ui.mobile

internal object NullItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
