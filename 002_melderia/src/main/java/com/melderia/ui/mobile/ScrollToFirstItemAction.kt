/*
 * Animates the list scroll back to the first item, at index zero.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.lazy.LazyListState

class ScrollToFirstItemAction(private val listState: LazyListState) {
    suspend fun invoke() = listState.animateScrollToItem(0)
}
