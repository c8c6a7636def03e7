/*
 * Collects feed messages into a rolling list of on-video toasts, skipping messages that the
 * current chatOnVideo setting keeps off the video. Each emit reads the setting afresh, so a
 * settings change applies to the next message.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import com.melderia.AppContainer
import com.melderia.sync.FeedMessage
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerToastsCollector(
    private val container: AppContainer,
    private val shownDelegate: MutableState<List<Pair<Long, FeedMessage>>>,
) : FlowCollector<FeedMessage> {
    override suspend fun emit(msg: FeedMessage) {
        if (!msg.showsOnVideo(container.settings.value.chatOnVideo)) return
        // A nanosecond timestamp is paired with the message as its entry id.
        val id = System.nanoTime()
        // Keep only the three most recent toasts.
        shownDelegate.value = (shownDelegate.value + (id to msg)).takeLast(3)
    }
}
