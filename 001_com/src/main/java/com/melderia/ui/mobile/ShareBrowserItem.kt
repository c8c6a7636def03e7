/*
 * Renders one row of a share's folder listing in a lazy list, picked by index from the given
 * entries. Each row shows a folder, audio or video icon, the entry name, and then an arrow for
 * folders or a formatted size for files. Tapping calls a remembered ShareEntryClick. That handler
 * gets the entry, the child path built from the current path, both callbacks and the share.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.melderia.local.LocalMatcher
import com.melderia.network.NetworkEntry
import com.melderia.network.NetworkLocation
import com.melderia.ui.theme.AppColors

internal class ShareBrowserItem(
    private val items: List<NetworkEntry>,
    private val path: String,
    private val onOpenFolder: (String) -> Unit,
    private val onPlay: (String) -> Unit,
    private val share: NetworkLocation,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val entry = items[i]
        // At the root there is no leading slash: path "" with name "a" gives "a", and path "a"
        // with name "b" gives "a/b".
        val child = if (path.isEmpty()) entry.name else "$path/${entry.name}"
        val shape = RoundedCornerShape(8.dp)
        val focus = Modifier.fillMaxWidth().focusRing(shape)
        // Keyed on every input, so the handler is rebuilt only when one of them changes, not on
        // each recomposition.
        val click = remember(entry, onOpenFolder, child, onPlay, share) {
            ShareEntryClick(entry, onOpenFolder, child, onPlay, share)
        }
        val rowModifier = focus
            .clickable(onClick = click)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag(if (entry.directory) "share_folder" else "share_file")
        Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
            val icon = when {
                entry.directory -> Icons.Filled.Folder
                // Non-folder entries that are not matched as audio get the movie icon.
                LocalMatcher.isAudio(entry.name, null) -> Icons.Filled.Audiotrack
                else -> Icons.Filled.Movie
            }
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (entry.directory) AppColors.accent else AppColors.textDim,
            )
            Spacer(Modifier.width(14.dp))
            Text(
                text = entry.name,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Spacer(Modifier.width(12.dp))
            if (entry.directory) {
                Icon(imageVector = Icons.Filled.KeyboardArrowRight, contentDescription = null, tint = AppColors.textDim)
            } else {
                Text(
                    text = formatSize(entry.size),
                    color = AppColors.textDim,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
