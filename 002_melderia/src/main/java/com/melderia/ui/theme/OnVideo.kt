package com.melderia.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Colours for anything drawn on top of the video, whatever the theme:
 * white text on see-through black.
 */
object OnVideo {
    val text = Color.White
    /**
     * Black at 55% opacity, so the picture stays partly visible behind labels.
     */
    val background = Color.Black.copy(alpha = 0.55f)
}
