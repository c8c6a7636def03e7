package com.melderia.ui.shared

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * State of one homescreen card. [dot] is an optional status colour, [minor] a card of less weight, and [warning] marks the card as needing attention.
 */
data class HomeCard(
    val kind: HomeCardKind,
    val icon: ImageVector,
    val title: String,
    val detail: String,
    val dot: Color? = null,
    val onClick: () -> Unit,
    val warning: Boolean = false,
    /** A card of less weight, such as Exit on TV. */
    val minor: Boolean = false,
)
