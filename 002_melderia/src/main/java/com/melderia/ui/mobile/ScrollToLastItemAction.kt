/*
 * Animates the list scroll to the item at the index last given by the caller.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.lazy.LazyListState

class ScrollToLastItemAction(private val listState: LazyListState, private val last: Int) {
    suspend fun invoke() = listState.animateScrollToItem(last)
}
