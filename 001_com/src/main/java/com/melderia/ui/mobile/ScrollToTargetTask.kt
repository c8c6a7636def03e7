/*
 * Animates the list to targetIndex; run suspends until the scroll animation ends.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.lazy.LazyListState

class ScrollToTargetTask(
    private val listState: LazyListState,
    private val targetIndex: Int,
) {
    suspend fun run() = listState.animateScrollToItem(targetIndex)
}
