/*
 * Lays out media items in an adaptive vertical grid of poster tiles. MobileItemGrid collects the
 * container's media source as state, picks one aspect ratio for the whole list and remembers a
 * MobileItemGridItem holder that each cell calls with its index. The holder reads the source state
 * each time a tile composes, so a new source changes image URLs and server names without
 * rebuilding the holder.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melderia.AppContainer
import com.melderia.DeviceKind
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.melderia.media.MediaItem
import com.melderia.media.MediaItemType
import com.melderia.media.MediaSource
import com.melderia.ui.browse.serverNameOf
import com.melderia.ui.browse.subtitleFor

private class MobileItemGridItem(
    private val items: List<MediaItem>,
    private val showServer: Boolean,
    private val aspect: Float,
    private val onClick: (MediaItem) -> Unit,
    private val sourceState: State<MediaSource?>,
) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        val item = items[index]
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
            onClick = remember(onClick, item) { MobileBrowseItemClick(onClick, item) },
            badge = if (item.played) "Watched" else null,
        )
    }
}

/** A grid of a server's [items] as poster tiles; [showServer] names each tile's server. */
@Composable
fun MobileItemGrid(container: AppContainer, items: List<MediaItem>, kind: DeviceKind, showServer: Boolean, onClick: (MediaItem) -> Unit) {
    val source = container.mediaSource.collectAsState()
    // Films and series are portrait posters; episodes and folders are wide.
    val aspect = if (items.all { it.type == MediaItemType.MOVIE || it.type == MediaItemType.SERIES }) 2f / 3f else 16f / 9f
    // The source is not a key because the holder keeps the State object and reads its value on
    // each call.
    val tile = remember(items, showServer, aspect, onClick) { MobileItemGridItem(items, showServer, aspect, onClick, source) }
    // The grid fits as many columns as allow at least 220 dp each on TV or 160 dp elsewhere, so
    // narrower screens get fewer columns.
    LazyVerticalGrid(
        GridCells.Adaptive(if (kind == DeviceKind.TV) 220.dp else 160.dp),
        Modifier.fillMaxSize().testTag("item_grid"),
        contentPadding = PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keys come from each item's uniqueKey through MobileItemGridKey, so cells keep their
        // state when items move. Compose lazy grids reject duplicate keys.
        items(items.size, key = MobileItemGridKey({ it.uniqueKey }, items)) { index -> with(tile) { Item(index) } }
    }
}
