/*
 * Renders one library entry of a lazy list as a PosterTile that pushes a Browse screen for that
 * library when clicked. The caller supplies the items, navigator, card width and a State holding
 * the current media source. Because the State is read during composition, the tile's subtitle and
 * image follow changes to the source.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.melderia.media.CompositeMediaSource
import com.melderia.media.MediaItem
import com.melderia.media.MediaSource
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen

class MobileHomeScreenItemContent(
    private val items: List<MediaItem>,
    private val nav: Navigator,
    private val cardWidth: Dp,
    private val sourceDelegate: State<MediaSource?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val lib = items[index]
        val name = lib.name
        val source = sourceDelegate.value
        val composite = source as? CompositeMediaSource
        // The subtitle comes only from a CompositeMediaSource; any other source, or null, leaves
        // it null.
        val displayName = composite?.sourceOf(lib)?.displayName
        val imageSource = sourceDelegate.value
        // Null when the source State holds null.
        val imageUrl = imageSource?.imageUrl(lib, 480)
        // A 16:9 tile shape, since 16 / 9 ≈ 1.7777778.
        val aspectRatio = 1.7777778f
        val collectionType = lib.collectionType
        // Only tvshows and movies get their own icons; any other collectionType, including null,
        // gets a folder.
        val vector = if (collectionType == "tvshows") Icons.Filled.Tv
            else if (collectionType == "movies") Icons.Filled.Movie
            else Icons.Filled.Folder
        // Click handler is kept across recompositions until the navigator or library changes.
        val function = remember(nav, lib) { { nav.push(Screen.Browse(lib)) } }
        PosterTile(
            name, displayName, imageUrl, aspectRatio, vector, function, Modifier.width(cardWidth),
            titleMaxLines = Int.MAX_VALUE, subtitleMaxLines = Int.MAX_VALUE
        )
    }
}
