/*
 * Renders one row of a lazy list of network shares: the caller supplies the list and three
 * callbacks, and invoke draws the entry at a given index. The row is a wide card that opens the
 * share, followed by edit and remove icon buttons, and each control passes that row's share to its
 * own callback.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.FolderShared
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.melderia.network.NetworkLocation

internal class ShareListItemContent(
    private val items: List<NetworkLocation>,
    private val onOpen: (NetworkLocation) -> Unit,
    private val onEdit: (NetworkLocation) -> Unit,
    private val onRemove: (NetworkLocation) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within items, or this throws IndexOutOfBoundsException.
        val share = items[index]
        Row(
            Modifier.testTag("share_row"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HomeCard(
                icon = Icons.Filled.FolderShared,
                title = share.name,
                subtitle = "${shareAddress(share)} · ${if (share.username.isEmpty()) "guest" else share.username}",
                onClick = remember(onOpen, share) { { onOpen(share) } },
                modifier =
                    Modifier
                        .weight(1f)
                        .focusRing(RoundedCornerShape(16.dp))
                        .testTag("share_card"),
                trailing = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
            )
            Spacer(Modifier.width(4.dp))
            IconButton(
                onClick = remember(onEdit, share) { { onEdit(share) } },
                modifier = Modifier.focusRing().testTag("edit_share"),
            ) { ShareEditIcon(share) }
            IconButton(
                onClick = remember(onRemove, share) { { onRemove(share) } },
                modifier = Modifier.focusRing().testTag("remove_share"),
            ) { ShareRemoveIcon(share) }
        }
    }
}
