/*
 * Records each request number above the handled count and then shows the player window.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import kotlinx.coroutines.flow.FlowCollector

internal class ClassicPlayerRequestCollector(private val container: AppContainer) : FlowCollector<Int> {
    override suspend fun emit(request: Int) {
        // A repeat or an older value, such as 3 after 5, is skipped.
        if (request > container.playlist.handledPlayerRequests) {
            container.playlist.handledPlayerRequests = request
            ClassicWindows.showPlayer()
        }
    }
}
