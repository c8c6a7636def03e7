/*
 * Animates the list scroll to the item at the given target index to.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.lazy.LazyListState

class ScrollToTargetItemAction(private val listState: LazyListState, private val to: Int) {
    suspend fun invoke() = listState.animateScrollToItem(to)
}
