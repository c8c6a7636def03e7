/*
 * Animates the list to the item at lastIndex; run suspends until the scroll finishes.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.lazy.LazyListState

class ScrollToLastTask(
    private val listState: LazyListState,
    private val lastIndex: Int,
) {
    suspend fun run() = listState.animateScrollToItem(lastIndex)
}
