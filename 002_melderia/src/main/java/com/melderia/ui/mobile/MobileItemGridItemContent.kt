/*
 * Draws one lazy-grid cell by looking up the item at the grid's index and mapping it onto a
 * PosterTile. The title, subtitle, image size, fallback icon and watched badge all come from the
 * item's fields. Because sourceState is read during composition, the image URL and server name
 * follow the current source.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.melderia.media.MediaItem
import com.melderia.media.MediaItemType
import com.melderia.media.MediaSource
import com.melderia.ui.browse.serverNameOf
import com.melderia.ui.browse.subtitleFor

/**
 * Renders one mobile grid cell as a [PosterTile].
 *
 * `aspect` is width/height; portrait cells (aspect < 1) request smaller images.
 * `sourceState` supplies the source-scoped image URL and, when `showServer` is set,
 * the per-item server name.
 */
internal class MobileItemGridItemContent(
    private val items: List<MediaItem>,
    private val showServer: Boolean,
    private val aspect: Float,
    private val onClick: (MediaItem) -> Unit,
    private val sourceState: State<MediaSource?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable override fun invoke(scope: LazyGridItemScope, index: Int) {
        // items[index] throws for an index outside items, so the grid's item count must match this
        // list.
        val item = items[index]
        // Episodes show displayTitle rather than name. A null source gives no image URL, so the
        // tile falls back to fallbackIcon. A portrait aspect such as 2/3 asks for size 300, while
        // square or wider cells ask for 480.
        PosterTile(
            title = if (item.type == MediaItemType.EPISODE) item.displayTitle else item.name,
            subtitle = subtitleFor(item, if (showServer) serverNameOf(sourceState.value, item) else null),
            imageUrl = sourceState.value?.imageUrl(item, if (aspect < 1f) 300 else 480),
            aspect = aspect,
            fallbackIcon = when (item.type) {
                MediaItemType.SERIES, MediaItemType.SEASON, MediaItemType.EPISODE -> Icons.Filled.Tv
                MediaItemType.MOVIE, MediaItemType.VIDEO -> Icons.Filled.Movie
                MediaItemType.ARTIST -> Icons.Filled.Groups
                MediaItemType.ALBUM, MediaItemType.TRACK -> Icons.Filled.Audiotrack
                else -> Icons.Filled.Folder
            },
            onClick = { onClick(item) },
            watchedBadge = if (item.played) "Watched" else null,
        )
    }
}
