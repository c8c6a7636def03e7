/*
 * Renders one chat message in a lazy list, with a layout that depends on the device kind. Desktop
 * draws a single annotated line that carries an inline "Block <name>" option. Other devices draw a
 * bold sender label followed by the message text. For other users' lines, the label is clickable
 * and a dropdown is attached. The label's click handler, the menu's dismiss handler and the menu
 * items all share one remembered menuOpen state.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.melderia.AppContainer
import com.melderia.DeviceKind
import com.melderia.sync.FeedMessage
import com.melderia.ui.chat.ChatMessageText
import com.melderia.ui.chat.chatLineAnnotated
import com.melderia.ui.theme.AppColors

/** One chat line of the chat list, drawn for item(scope, index). */
class ChatContentItem(
    private val items: List<FeedMessage>,
    private val container: AppContainer,
    private val room: State<*>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items' bounds, or the list lookup throws.
        val msg = items[index]
        val name = msg.from
        val desktopChat = container.deviceKind == DeviceKind.DESKTOP
        val tappableChat = container.deviceKind != DeviceKind.TV
        // Other users' lines can be blocked; own lines cannot.
        val blockTarget = name?.takeIf { it != chatRoomOf(room).username }
        // The error color wins over the sender check, so an error line with a sender is still
        // drawn in the error color; only non-error lines with no sender are dimmed.
        val textColor = when {
            msg.isError -> AppColors.error
            name == null -> AppColors.textDim
            else -> AppColors.text
        }
        if (desktopChat) {
            ChatMessageText(
                annotated = chatLineAnnotated(name, msg.text, AppColors.accent, true, name == null),
                color = textColor,
                blockUser = blockTarget?.let { "Block $it" },
                onBlockUser = if (blockTarget != null) {
                    // Keyed on container and blockTarget, so a recycled item showing a different
                    // user gets a fresh callback instead of one for the old user.
                    remember(container, blockTarget) { blockAction(container, blockTarget) }
                } else {
                    null
                },
            )
            // The early return means desktop never creates menuOpen or the dropdown.
            return
        }
        val menuOpen = remember { mutableStateOf(false) }
        Box {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                if (name != null) {
                    Text(
                        "$name: ",
                        color = AppColors.accent,
                        fontWeight = FontWeight.Bold,
                        modifier = if (blockTarget != null) {
                            // No keys are needed, because menuOpen is itself remembered and stays
                            // the same object across recompositions.
                            Modifier.clickable(onClick = remember { menuOpener(menuOpen) })
                        } else {
                            Modifier
                        },
                    )
                }
                if (tappableChat) {
                    // The sender is passed as null here because the Text above already draws the
                    // name.
                    ChatMessageText(
                        annotated = chatLineAnnotated(null, msg.text, AppColors.accent, true),
                        color = textColor,
                    )
                } else {
                    Text(msg.text, color = textColor)
                }
            }
            // Guarded by the same condition as the clickable label, so a menu exists only where it
            // can be opened.
            if (blockTarget != null) {
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = remember { menuDismisser(menuOpen) },
                ) {
                    menuItems(container, blockTarget, menuOpen)
                }
            }
        }
    }
}
