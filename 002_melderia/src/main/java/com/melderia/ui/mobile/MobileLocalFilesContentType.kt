/*
 * Turns a per-folder content-type function into an index-based one by looking up the folder at
 * that index.
 */
package com.melderia.ui.mobile

import com.melderia.local.LocalFolder

class MobileLocalFilesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<LocalFolder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
