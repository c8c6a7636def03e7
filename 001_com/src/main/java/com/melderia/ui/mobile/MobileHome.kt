/*
 * Builds the home screen for non-desktop devices: a header with search and exit, update and
 * what's-new banners, a grid of status cards, and shelves of recent media. A coroutine reloads the
 * recent media whenever the active media source changes. It fills either one combined list or, for
 * a composite source, one list per server, and the lazy column shows whichever is non-empty.
 * CardGrid is a custom layout that picks a column count from the width and gives every cell in a
 * row the same height. RecentRow turns a list of items into poster tiles that either wrap or
 * scroll. On desktop the whole screen is handed to DesktopHomeScreen.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.DeviceKind
import com.melderia.media.CompositeMediaSource
import com.melderia.media.MediaItem
import com.melderia.media.MediaItemType
import com.melderia.media.MediaSource
import com.melderia.ui.browse.openItem
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen
import com.melderia.ui.shared.ServerRecent
import com.melderia.ui.shared.homeCards
import com.melderia.ui.shared.recentByServer
import com.melderia.ui.theme.AppColors

/**
 * This is the lower bound on a status card's width in multi-column mode; CardGrid fits as many
 * columns as this allows.
 */
private val MinCardWidth = 280.dp

@Composable
fun MobileHomeScreen(container: AppContainer, nav: Navigator, kind: DeviceKind) {
    // Desktop gets its own screen entirely, so everything below renders only for other device
    // kinds.
    if (kind == DeviceKind.DESKTOP) {
        DesktopHomeScreen(container, nav)
        return
    }
    val roomView by container.sync.roomView.collectAsStateWithLifecycle()
    val source by container.mediaSource.collectAsStateWithLifecycle()
    val jellyfinServers by container.jellyfinServers.collectAsStateWithLifecycle()
    val plexServers by container.plexServers.collectAsStateWithLifecycle()
    val nowPlaying by container.playlist.nowPlaying.collectAsStateWithLifecycle()
    val localFiles by container.local.files.collectAsStateWithLifecycle()
    val localFolders by container.local.folders.collectAsStateWithLifecycle()

    // This holds the single-source recent list; it stays empty while a composite source is active,
    // so at most one of this and serverRecents holds items.
    val recent = remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    // One recently-added row per server.
    val serverRecents = remember { mutableStateOf<List<ServerRecent>>(emptyList()) }
    // Keying on source means a new source cancels the running load and starts another. The value
    // is copied into active because a delegated property cannot be smart-cast.
    LaunchedEffect(source) {
        val active = source
        if (active == null) {
            recent.value = emptyList(); serverRecents.value = emptyList()
            return@LaunchedEffect
        }
        // For a composite source, per-server shelves replace the combined list.
        if (active is CompositeMediaSource) {
            recent.value = emptyList()
            serverRecents.value = active.sources.recentByServer()
        } else {
            serverRecents.value = emptyList()
            // On failure the previous list is kept.
            runCatching { recent.value = active.recent() }
        }
    }

    // This is the tile width passed to RecentRow: 260dp on large devices, 200dp otherwise.
    val cardWidth = if (kind.isLarge()) 260.dp else 200.dp
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("home"),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item {
            if (kind == DeviceKind.DESKTOP) {
                // Desktop shows "Home" as the top-bar title with search and exit actions.
                MobileTopBar(title = "Home", nav = nav) {
                    TopSearchButton { nav.push(Screen.Search()) }
                    IconButton(
                        onClick = { container.exitApp() },
                        modifier = Modifier.testTag("home_exit_app"),
                    ) { Text("✕", color = Color.White, fontSize = 22.sp) }
                }
            } else {
                // The app mark and name sit on the left, and the weight(1f) spacer pushes search
                // and exit to the trailing edge.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppMark(32.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("MeldeRia", style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.weight(1f))
                    TopSearchButton { nav.push(Screen.Search()) }
                    IconButton(
                        onClick = { container.exitApp() },
                        modifier = Modifier.testTag("home_exit_app"),
                    ) { Text("✕", color = Color.White, fontSize = 22.sp) }
                }
            }
        }
        item {
            UpdateBanner(container, Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 10.dp))
        }
        item {
            WhatsNewCard(container, nav, Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 10.dp))
        }

        item {
            // Phones get one full-width column; other kinds let CardGrid compute the column count
            // from the width.
            CardGrid(multiColumn = kind != DeviceKind.PHONE, modifier = Modifier.padding(horizontal = 16.dp)) {
                // Each card from homeCards becomes a StatusCard whose testTag comes from the
                // card's kind.
                homeCards(
                    container,
                    nav,
                    false,
                ).forEach { card ->
                    StatusCard(
                        card.icon,
                        card.title,
                        card.detail,
                        card.dot,
                        card.onClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag(card.kind.tag),
                    )
                }
            }
        }

        // This row appears only for a non-composite source that returned items; composite sources
        // use the per-server shelves below.
        if (recent.value.isNotEmpty()) {
            item {
                RecentRow(
                    container,
                    nav,
                    "Continue watching & recently added",
                    recent.value,
                    source,
                    cardWidth,
                    wrap = kind == DeviceKind.DESKTOP,
                )
            }
        }
        // One recently-added shelf per server; a load error is shown in its place.
        serverRecents.value.forEach { sr ->
            if (sr.items.isNotEmpty())
                // A server's shelf and its error text share one key because only one of them
                // appears. A server with no items and no error adds nothing. Keys must differ
                // across servers because LazyColumn rejects duplicate keys.
                item(key = "recent_" + sr.server.key) {
                    RecentRow(container, nav, sr.title, sr.items, sr.server, cardWidth, wrap = kind == DeviceKind.DESKTOP)
                }
            else sr.error?.let { e ->
                item(key = "recent_" + sr.server.key) {
                    Text("Couldn't load ${sr.server.displayName}: $e",
                        modifier = Modifier.padding(16.dp), color = AppColors.error)
                }
            }
        }
    }
}

/**
 * Lays out the home status cards in a grid. With [multiColumn] the column count follows the
 * available width and [MinCardWidth]; otherwise a single full-width column is used. Cells in a
 * row all get the row's tallest intrinsic height.
 */
@Composable
private fun CardGrid(
    multiColumn: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The policy is rebuilt only when multiColumn changes; the gap and card width are converted to
    // pixels inside the MeasureScope.
    val measurePolicy = remember(multiColumn) {
        MeasurePolicy { measurables, constraints ->
            val gap = HomeCardGap.roundToPx()
            val maxWidth = constraints.maxWidth
            // Example: maxWidth 912px, a 12px gap and a 280px MinCardWidth give (912+12)/(280+12)
            // = 3 columns. Capping at the card count stops two cards being spread over three
            // narrow cells, and the floor of 1 covers narrow widths and an empty grid.
            val columns = if (multiColumn) {
                ((maxWidth + gap) / (MinCardWidth.roundToPx() + gap)).coerceIn(1, measurables.size.coerceAtLeast(1))
            } else {
                1
            }
            // With 912px and 3 columns, (912−24)/3 = 296px per cell; integer division leaves any
            // remainder pixels at the trailing edge.
            val cellWidth = (maxWidth - gap * (columns - 1)) / columns
            // Each row is measured at the tallest minimum intrinsic height of its cells, with
            // fixed constraints, so all cells in a row end up the same size. chunked never yields
            // an empty row, so maxOf always has an element.
            val rows = measurables.chunked(columns).map { row ->
                val cellSize = row.maxOf { it.minIntrinsicHeight(cellWidth) }
                row.map { it.measure(Constraints.fixed(cellWidth, cellSize)) }
            }
            val rowHeights = rows.map { row -> row.maxOf { it.height } }
            // Gaps go only between rows; with no cards rows.size − 1 is −1, which is coerced to 0,
            // so the height is 0.
            val totalHeight = rowHeights.sum() + gap * (rows.size - 1).coerceAtLeast(0)
            layout(maxWidth, totalHeight) {
                var y = 0
                // placeRelative mirrors x in right-to-left layouts. y advances by the row height
                // plus the gap, and the extra gap after the last row is never used.
                rows.forEachIndexed { rowIndex, row ->
                    row.forEachIndexed { columnIndex, placeable ->
                        placeable.placeRelative(columnIndex * (cellWidth + gap), y)
                    }
                    y += rowHeights[rowIndex] + gap
                }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = measurePolicy)
}

/**
 * A titled shelf of poster tiles. With `wrap` the tiles flow onto multiple lines;
 * otherwise they stay in a single horizontally scrolling row.
 */
@Composable
fun RecentRow(
    container: AppContainer,
    nav: Navigator,
    title: String,
    items: List<MediaItem>,
    source: MediaSource?,
    cardWidth: Dp,
    wrap: Boolean = false,
) {
    // The header comes first, then the tiles in one of two containers; both build the same tile
    // from each item.
    SectionHeader(title, Modifier.padding(top = 12.dp))
    if (wrap) {
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            items.forEach { item ->
                androidx.compose.runtime.key(item.uniqueKey) {
                    // The title prefers the series name. Episodes show displayTitle as the
                    // subtitle; other items show their year, or no subtitle when the year is null.
                    // With no source, imageUrl is null.
                    PosterTile(
                        title = item.seriesName ?: item.name,
                        subtitle = if (item.type == MediaItemType.EPISODE) item.displayTitle else item.year?.toString(),
                        imageUrl = source?.imageUrl(item, 480),
                        aspect = 16f / 9f,
                        fallbackIcon = Icons.Filled.Movie,
                        onClick = { openItem(container, nav, item) },
                        modifier = Modifier.width(cardWidth),
                        titleMaxLines = Int.MAX_VALUE,
                        subtitleMaxLines = Int.MAX_VALUE,
                    )
                }
            }
        }
    } else {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keys must be unique within items, because lazy lists throw on duplicate keys.
            items(items, key = { it.uniqueKey }) { item ->
                PosterTile(
                    title = item.seriesName ?: item.name,
                    subtitle = if (item.type == MediaItemType.EPISODE) item.displayTitle else item.year?.toString(),
                    imageUrl = source?.imageUrl(item, 480),
                    aspect = 16f / 9f,
                    fallbackIcon = Icons.Filled.Movie,
                    onClick = { openItem(container, nav, item) },
                    modifier = Modifier.width(cardWidth),
                    titleMaxLines = Int.MAX_VALUE,
                    subtitleMaxLines = Int.MAX_VALUE,
                )
            }
        }
    }
}
