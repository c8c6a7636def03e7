/*
 * Draws the room's playlist as a scrolling list of rows, one per file name, with the current track
 * highlighted. It reads the playlist and the current position from a shared RoomState. Every
 * action is handed to the AppContainer by position: tapping a row calls onPlay, and the row's
 * buttons call onMoveUp, onMoveDown or onRemove. The list is rebuilt from the new state after each
 * change, so no list data is kept here.
 */
@file:JvmName("MobilePanelsKt")

package com.melderia.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.melderia.AppContainer
import com.melderia.ui.player.sizeWarning
import com.melderia.ui.theme.AppColors

@Composable
private fun PlaylistContent(roomState: State<RoomState>, container: AppContainer) {
    // Reading through the delegate subscribes to roomState, so each new RoomState recomposes the
    // list with the latest playlist and playlistIndex.
    val room by roomState
    Card(modifier = Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize().padding(6.dp)) {
            // With no key given, items are identified by position, and each callback captures the
            // index from the latest composition. After a reorder the rows are recomposed with
            // their new indexes.
            itemsIndexed(room.playlist) { index, file ->
                val current = room.playlistIndex == index
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (current) AppColors.Accent.copy(alpha = 0.18f) else Color.Transparent)
                        .clickable { container.onPlay(index) }
                        .padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both branches take 28dp so titles line up. The row at index 4 shows "5." and
                    // the current row shows the play icon instead.
                    if (current) Icon(
                        Icons.Filled.PlayArrow, null,
                        tint = AppColors.Accent, modifier = Modifier.width(28.dp)
                    )
                    else Text(
                        "${index + 1}.", modifier = Modifier.width(28.dp),
                        color = AppColors.TextDim
                    )
                    // weight(1f) gives the title column whatever width is left after the marker
                    // and the three buttons. Long names are cut to two ellipsized lines instead of
                    // pushing the buttons off screen.
                    Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                        Text(
                            file, fontWeight = if (current) FontWeight.Bold
                            else FontWeight.Normal, maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        // A null result hides the warning row entirely; any text is shown in the
                        // not-ready colour under the name.
                        val warning = sizeWarning(room, file)
                        if (warning != null) Row(
                            Modifier.padding(top = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.Filled.Warning, null,
                                tint = AppColors.NotReady,
                                modifier = Modifier.size(14.dp)
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                warning, color = AppColors.NotReady,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 2, overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // This button is disabled on the first row, so it never passes 0 to onMoveUp.
                    IconButton(onClick = { container.onMoveUp(index) }, enabled = index > 0) {
                        Icon(Icons.Filled.ArrowUpward, "Вгору")
                    }
                    // lastIndex is size minus one, so in a three-item playlist the button at index
                    // 2 is disabled.
                    IconButton(onClick = { container.onMoveDown(index) },
                        enabled = index < room.playlist.lastIndex) {
                        Icon(Icons.Filled.ArrowDownward, "Вниз")
                    }
                    // Remove is enabled on every row and calls onRemove with no confirmation step.
                    IconButton(onClick = { container.onRemove(index) }) {
                        Icon(Icons.Filled.Delete, "Видалити")
                    }
                }
            }
        }
    }
}
