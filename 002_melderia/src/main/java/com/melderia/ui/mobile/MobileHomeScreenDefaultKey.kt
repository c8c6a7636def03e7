/*
 * Key function for home screen media items that returns null for every item.
 */
package com.melderia.ui.mobile

import com.melderia.media.MediaItem

object MobileHomeScreenDefaultKey : (MediaItem) -> Any? {
    override fun invoke(item: MediaItem): Any? = null
}
