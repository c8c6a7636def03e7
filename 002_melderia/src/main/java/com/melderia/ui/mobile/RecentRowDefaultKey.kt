/*
 * Key function for recent-row media items; it returns null for every item.
 */
package com.melderia.ui.mobile

import com.melderia.media.MediaItem

object RecentRowDefaultKey : (MediaItem) -> Any? {
    override fun invoke(item: MediaItem): Any? = null
}
