/*
 * Renders one chat feed entry in a lazy list by handing the stored messages, container and room
 * state to ChatContentItem for the given index.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.melderia.AppContainer
import com.melderia.sync.FeedMessage
import com.melderia.syncplay.RoomState

internal class DesktopChatItem(
    private val items: List<FeedMessage>,
    private val container: AppContainer,
    private val roomDelegate: State<RoomState>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
                // A new ChatContentItem is built on every call, so nothing is kept between
                // recompositions.
                ChatContentItem(items, container, roomDelegate)(scope, index)
    }
}
