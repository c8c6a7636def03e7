/*
 * Renders one entry of a recent-items lazy row: the operator invoke lets the row call an instance
 * like a composable, which picks the item at the given index and passes its title, subtitle and
 * image to PosterTile.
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

// Item content of RecentRow: a landscape PosterTile sized to `cardWidth`, with the
// click handler remembered per container, navigator and item.
class RecentRowItem constructor(
    private val items: List<MediaItem>,
    private val source: MediaSource?,
    private val container: AppContainer,
    private val navigator: Navigator,
    private val cardWidth: Dp,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, since List.get throws otherwise.
        val item = items[index]
        // The series name wins over the item name, so an episode shows its series; the subtitle is
        // displayTitle for episodes, else the year, or null when that is missing; imageUrl is null
        // when no source is set.
        PosterTile(
            title = item.seriesName ?: item.name,
            subtitle = if (item.type == MediaItemType.EPISODE) item.displayTitle else item.year?.toString(),
            imageUrl = source?.imageUrl(item, 480),
            aspectRatio = 1.7777778f,
            placeholderIcon = Icons.Filled.Movie,
            onClick = remember(container, navigator, item) { RecentRowClick(container, navigator, item) },
            modifier = Modifier.width(cardWidth),
            titleMaxLines = Int.MAX_VALUE,
            subtitleMaxLines = Int.MAX_VALUE,
        )
    }
}
