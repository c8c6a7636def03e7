package com.melderia.ui.mobile

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * Graphics-layer block for a playlist row: while dragging, it shifts the row vertically by the
 * live drag offset and dims it to 0.92 alpha; otherwise it resets both to neutral.
 */
private class DragLayerBlock(
    private val dragging: Boolean,
    private val dragOffset: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationY = if (dragging) dragOffset.floatValue else 0f
        graphicsLayer.alpha = if (dragging) 0.92f else 1f
    }
}
