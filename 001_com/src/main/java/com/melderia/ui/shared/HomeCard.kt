package com.melderia.ui.shared

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * State of one homescreen card. [dot] is an optional status colour and [warning] marks the card as needing attention.
 */
data class HomeCard(
    val kind: HomeCardKind,
    val icon: ImageVector,
    val title: String,
    val detail: String,
    val dot: Color?,
    val onClick: () -> Unit,
    val warning: Boolean = false,
)
