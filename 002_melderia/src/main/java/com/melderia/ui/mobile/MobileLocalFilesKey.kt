/*
 * Maps a list index to a key by applying the key function to the folder at that index.
 */
package com.melderia.ui.mobile

import com.melderia.local.LocalFolder

class MobileLocalFilesKey(
    private val key: (Any) -> Any,
    private val items: List<LocalFolder>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
