package com.melderia.ui.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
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
                // The index comes from the lazy list and must stay within items.
                val msg = items[index]
                // Own messages get no sender action.
                val onSender = msg.from
                    ?.takeIf { it != roomDelegate.value.username }
                    ?.let { from -> remember(container, from) { SenderAction(container, from) } }
                // Messages without a sender get no seek action; one instance is kept per container
                // across recompositions.
                val onSeek = if (msg.from != null) remember(container) { SeekToChatTimestamp(container) } else null
                ChatLine(
                    msg,
                    onSender,
                    onSeek,
                )
    }
}
