package com.melderia.ui.chat

import androidx.compose.foundation.ContextMenuDataProvider
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle

/**
 * Desktop (Compose/JVM): chat lines as [SelectionContainer] + plain Text, giving
 * native click-drag text selection.
 *
 * When both a block label and a block action are given, right-clicking a message
 * opens a context menu (via [ContextMenuDataProvider]) with that single entry.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatMessageText(
    annotated: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    blockLabel: String? = null,
    onBlockAction: (() -> Unit)? = null,
) {
    // The message Text, wrapped in SelectionContainer for native drag-selection.
    val content: @Composable () -> Unit = {
        SelectionContainer(modifier = modifier) {
            Text(text = annotated, color = color, style = style)
        }
    }

    // Both values are required; a null action or an empty label leaves the message without a block
    // entry, so it renders as selectable text only.
    val onBlock = onBlockAction
    if (onBlock != null && !blockLabel.isNullOrEmpty()) {
        // The item list is built lazily when the menu opens; `remember` keeps the
        // provider identity stable until the label or the action changes.
        val providers = remember(blockLabel, onBlock) {
            { listOf(ContextMenuItem(blockLabel, onBlock)) }
        }
        // The same selectable content is wrapped here, so the block entry appears when the message
        // area is right-clicked.
        ContextMenuDataProvider(providers) { content() }
    } else {
        // No context-menu provider is installed on this path.
        content()
    }
}
