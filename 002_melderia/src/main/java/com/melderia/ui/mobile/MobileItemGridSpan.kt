/*
 * Turns a per-item span function into the index-based span lambda a lazy grid calls, passing the
 * span scope through unchanged.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.melderia.media.MediaItem

internal class MobileItemGridSpan(
    private val span: (LazyGridItemSpanScope, MediaItem) -> GridItemSpan,
    private val items: List<MediaItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
