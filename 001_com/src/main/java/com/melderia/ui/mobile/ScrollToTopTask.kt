/*
 * Animates the list back to its first item and suspends until it arrives.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.lazy.LazyListState

class ScrollToTopTask(
    private val listState: LazyListState,
) {
    suspend fun run() = listState.animateScrollToItem(0)
}
