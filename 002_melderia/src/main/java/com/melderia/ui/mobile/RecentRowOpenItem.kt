/*
 * Click callback that opens one fixed media item through openItem, passing along the container and
 * navigator captured at construction.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.media.MediaItem
import com.melderia.ui.browse.openItem
import com.melderia.ui.nav.Navigator

class RecentRowOpenItem(
    private val container: AppContainer,
    private val nav: Navigator,
    private val item: MediaItem
) : () -> Unit {
    override fun invoke() {
        openItem(container, nav, item)
    }
}
