/*
 * Provides the small composables that browse screens are built from. PosterTile stacks a
 * fixed-ratio picture area over a title and an optional second line, and the whole tile is
 * clickable as one. MobileBrowseItemClick turns one shared (T) -> Unit handler into a plain click
 * for each tile. The rest are a heading, a spacing value and an empty-state line with fixed
 * padding.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.melderia.ui.theme.AppColors

/** A server item's tile: its picture (the [fallbackIcon] until it loads), title, second line and badge. */
@Composable
fun PosterTile(
    title: String,
    subtitle: String?,
    imageUrl: String?,
    aspect: Float,
    fallbackIcon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    badge: String? = null,
    titleMaxLines: Int = 2,
    subtitleMaxLines: Int = 1,
) {
    Column(modifier.clickable(onClick = onClick).testTag("poster_tile")) {
        // aspectRatio derives the height from the width: with aspect 2f/3f, a 120 dp wide tile is
        // 180 dp tall. Clipping before the background rounds both the fill and the cropped image.
        Box(
            Modifier.fillMaxWidth().aspectRatio(aspect).clip(RoundedCornerShape(8.dp)).background(AppColors.surfaceHigh),
            contentAlignment = Alignment.Center,
        ) {
            // Drawn first, so the image covers it once it paints. With no URL, while loading, or
            // when the image draws nothing, the icon stays visible.
            Icon(fallbackIcon, null, Modifier.size(40.dp), tint = AppColors.textDim)
            if (imageUrl != null) AsyncImage(imageUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // The badge aligns to the top-right corner over the picture. Its background sits
            // between two paddings, giving the chip an outer margin and some inner space.
            if (badge != null) Text(
                badge, style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).background(AppColors.surface, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp),
            )
        }
        Text(title, maxLines = titleMaxLines, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        if (subtitle != null) Text(subtitle, color = AppColors.textDim, style = MaterialTheme.typography.bodySmall, maxLines = subtitleMaxLines, overflow = TextOverflow.Ellipsis)
    }
}

/** A tile's click: [onClick] with its item. */
internal class MobileBrowseItemClick<T>(private val onClick: (T) -> Unit, private val item: T) : () -> Unit {
    override fun invoke() = onClick(item)
}

/** The title above a shelf of tiles. */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = modifier.padding(horizontal = 16.dp, vertical = 8.dp))
}

/** The space between Home's status cards. */
val HomeCardGap = 12.dp

/** A line in the middle of an empty screen. */
@Composable
fun EmptyMessage(text: String) {
    // Fills whatever space the parent gives, so the text lands in the middle of an otherwise empty
    // screen rather than at the top.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = AppColors.textDim, modifier = Modifier.testTag("empty_message"))
    }
}
