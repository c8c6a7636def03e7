/*
 * Draws one clickable folder row, with the folder picked by index from the shared items list.
 * Tapping the row clears openUri and then writes the folder's path into path, so navigation runs
 * through two MutableState holders that the caller also owns. The trailing text shows how many of
 * the current files LocalBrowse assigns to the folder. The info button hands the folder to
 * container.ui.requestInfo.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melderia.AppContainer
import com.melderia.local.LocalBrowse
import com.melderia.local.LocalFile
import com.melderia.local.LocalFolder
import com.melderia.ui.theme.AppColors

class MobileLocalFilesItemContent(
    private val items: List<LocalFolder>,
    private val openUri: MutableState<String?>,
    private val path: MutableState<String?>,
    private val container: AppContainer,
    private val files: State<List<LocalFile>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the list lookup throws IndexOutOfBoundsException.
        val folder = items[index]
        // The click lambda is remembered per openUri, folder and path, so recompositions reuse one
        // instance until one of these changes.
        val openFolder = remember(openUri, folder, path) {
            {
                openUri.value = null
                path.value = folder.path
            }
        }
Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = openFolder)
                    .padding(start = 16.dp, end = 4.dp)
                    .testTag("local_folder"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Folder, null, tint = AppColors.accent)
                Spacer(Modifier.width(12.dp))
                // The name is held to one ellipsized line, and weight(1f) gives it the leftover
                // width, which keeps the count and the info button at the row's end.
                Text(
                    folder.name,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Reading files.value here makes the row recompose when the file list changes, and
                // the count is worked out again on each such pass.
                val count = LocalBrowse.inFolder(files.value, folder).size
                Text(videoCount(count), color = AppColors.textDim)
                val showInfo = remember(container, folder) { { container.ui.requestInfo(folder) } }
                IconButton(onClick = showInfo) {
                    Icon(
                        Icons.Filled.Info,
                        "Folder info",
                        tint = AppColors.textDim.copy(alpha = 0.25f),
                    )
                }
        }
    }
}
