package com.melderia.ui.mobile

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

// Moves the dragged row with the pointer and makes it slightly transparent.
internal class DragGraphicsLayer(
    private val dragging: Boolean,
    private val dragOffset: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        // Only a dragged row follows the pointer offset; other rows stay at their laid-out
        // position, fully opaque.
        layer.translationY = if (dragging) dragOffset.floatValue else 0F
        layer.alpha = if (dragging) 0.92F else 1F
    }
}
