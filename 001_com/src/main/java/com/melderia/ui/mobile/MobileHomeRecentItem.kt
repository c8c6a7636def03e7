/*
 * Renders one entry of a home-screen row of recent items as a wide poster tile, looked up by index
 * in a fixed list. The holder keeps the list, source, container, navigator and card width so a
 * lazy row can call Item per index. Clicks go to a MobileHomeRecentClick that is remembered per
 * container, navigator and item.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.melderia.AppContainer
import com.melderia.media.MediaItem
import com.melderia.media.MediaItemType
import com.melderia.media.MediaSource
import com.melderia.ui.nav.Navigator

private class MobileHomeRecentItem(
    private val items: List<MediaItem>,
    private val source: MediaSource?,
    private val container: AppContainer,
    private val nav: Navigator,
    private val cardWidth: Dp,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val it = items[index]
        // Episodes take their series name as title and displayTitle as subtitle. Other items use
        // their own name and year: a film from 2019 shows 2019, or no subtitle when year is null.
        // A null source gives a null imageUrl.
        PosterTile(
            title = it.seriesName ?: it.name,
            subtitle = if (it.type == MediaItemType.EPISODE) it.displayTitle else it.year?.toString(),
            imageUrl = source?.imageUrl(it, 480),
            aspect = 16f / 9f,
            fallbackIcon = Icons.Filled.Movie,
            onClick = remember(container, nav, it) { MobileHomeRecentClick(container, nav, it) },
            modifier = Modifier.width(cardWidth),
            titleMaxLines = Int.MAX_VALUE,
            subtitleMaxLines = Int.MAX_VALUE,
        )
    }
}
