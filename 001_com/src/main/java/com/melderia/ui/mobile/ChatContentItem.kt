/*
 * Builds the renderer a lazy chat list calls with an index to draw one feed message. Desktop gets
 * a single row: the annotated line, where a named sender's timestamps seek, plus a trailing Block
 * link. Other devices get a bold sender name that toggles a dropdown holding a Block entry. Both
 * paths share blockTarget, which is null for nameless lines and for lines from the current
 * username, and that hides every block control. The username is read from roomState.value each
 * time an item composes.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melderia.AppContainer
import com.melderia.DeviceKind
import com.melderia.sync.FeedMessage
import com.melderia.syncplay.RoomState
import com.melderia.ui.chat.ChatMessageText
import com.melderia.ui.chat.chatLineAnnotated
import com.melderia.ui.chat.chatNameColor
import com.melderia.ui.theme.AppColors

// The block action surfaces as a menu behind a tap on the sender name on
// non-Desktop, and as a trailing "Block" link on the message row on Desktop.

fun ChatContentItem(
    items: List<FeedMessage>,
    container: AppContainer,
    roomState: State<RoomState>,
): @Composable LazyItemScope.(Int) -> Unit = chatItem@{ idx ->
    val msg = items[idx]
    // A null sender marks a line with no author, which gets dim, italic styling below.
    val displayName = msg.from
    val isDesktop = container.deviceKind == DeviceKind.DESKTOP
    // Links are clickable everywhere except on TV.
    val enableLinks = container.deviceKind != DeviceKind.TV
    // Action target for the block affordance: the sender, unless it's us.
    val blockTarget = displayName?.takeIf { it != roomState.value.username }
    // Error wins over the nameless case, so an error line with a null sender still uses the error
    // colour.
    val msgColor = when {
        msg.isError -> AppColors.error
        displayName == null -> AppColors.textDim
        else -> AppColors.text
    }
    if (isDesktop) {
        // A trailing block link stands in for the menu used on other devices; a sender's
        // `m:ss` times seek.
        val nameColor = if (displayName != null) chatNameColor(displayName) else AppColors.accent
        // The text takes weight 1f so it fills the width left after the trailing Block label is
        // measured.
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp).testTag("chat_line"), verticalAlignment = Alignment.Top) {
            ChatMessageText(
                annotated = chatLineAnnotated(
                    sender = displayName,
                    body = msg.text,
                    color = nameColor,
                    openLinks = enableLinks,
                    italic = displayName == null,
                    onTimestampClick = if (displayName != null) remember(container) { SeekToChatTimestamp(container) } else null,
                    timestampColor = AppColors.accent,
                ),
                modifier = Modifier.weight(1f),
                color = msgColor,
                blockLabel = blockTarget?.let { "Block $it" },
                onBlockAction = blockTarget?.let { name -> { container.blockUser(name) } },
            )
            if (blockTarget != null) {
                Text("Block", color = AppColors.textDim, style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(start = 6.dp).clickable { container.blockUser(blockTarget) }.testTag("chat_block"))
            }
        }
        // Returns early so the Desktop row never also draws the non-Desktop layout below.
        return@chatItem
    }
    // Non-Desktop: tapping the sender name opens a block menu.
    val menuExpanded = remember { mutableStateOf(false) }
    Box {
        Row(verticalAlignment = Alignment.Top) {
            if (displayName != null) {
                Text(
                    modifier = if (blockTarget != null) Modifier.clickable { menuExpanded.value = !menuExpanded.value } else Modifier,
                    text = "$displayName: ",
                    color = chatNameColor(displayName),
                    fontWeight = FontWeight.Bold
                )
            }
            // Nameless non-error lines render as small dim italics. A nameless error line skips
            // this branch and keeps the error colour from msgColor.
            if (displayName == null && !msg.isError) {
                Text(msg.text, color = AppColors.textDim, style = MaterialTheme.typography.bodySmall, fontStyle = FontStyle.Italic)
            } else if (enableLinks) {
                ChatMessageText(
                    annotated = chatLineAnnotated(
                        sender = null,
                        body = msg.text,
                        color = AppColors.accent,
                        openLinks = true,
                    ),
                    color = msgColor,
                )
            } else {
                // On TV the body is plain text, with no link handling.
                Text(msg.text, color = msgColor)
            }
        }
        // The menu is only composed when there is someone to block.
        if (blockTarget != null) {
            DropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = { menuExpanded.value = false },
            ) {
                DropdownMenuItem(
                    text = { Text("Block $blockTarget") },
                    onClick = {
                        menuExpanded.value = false
                        container.blockUser(blockTarget)
                    },
                )
            }
        }
    }
}
