package com.melderia.ui.mobile

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * La grilla se ajusta sola al ancho: entran tantas columnas de al menos
 * [MinCardWidth] como quepan, separadas por [CardGap], y nunca más columnas que
 * ítems. Cada celda mide lo mismo de ancho.
 *
 * Cada fila toma como alto la [androidx.compose.ui.layout.Measurable.minIntrinsicHeight]
 * más grande de sus tarjetas, así todas las celdas de la fila quedan parejas.
 */
internal object CardGridMeasurePolicy : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // With no items, the grid is zero tall but keeps the full width.
        if (measurables.isEmpty()) return layout(constraints.maxWidth, 0) {}

        val gap = CardGap.roundToPx()
        val width = constraints.maxWidth
        // Adding one gap on top compensates for n columns needing only n-1 gaps. Example: width
        // 1000, min 200, gap 16 gives 1016/216 = 4 columns.
        val columns = ((width + gap) / (MinCardWidth.roundToPx() + gap))
            .coerceIn(1, measurables.size)
        // Integer division leaves any remainder pixels unused on the right. Example: (1000 - 48) /
        // 4 = 238 px per cell.
        val cellWidth = (width - gap * (columns - 1)) / columns

        // El alto de la fila es el intrínseco mínimo de su tarjeta más alta, y
        // cada celda de la fila se mide con ese mismo alto.
        val rows = measurables.chunked(columns).map { group ->
            val height = group.maxOf { it.minIntrinsicHeight(cellWidth) }
            group.map { it.measure(Constraints.fixed(cellWidth, height)) }
        }

        val rowHeights = rows.map { row -> row.maxOf { it.height } }
        // This counts gaps only between rows. The gap added after the last row when placing does
        // not affect the reported height.
        val height = rowHeights.sum() + gap * (rows.size - 1).coerceAtLeast(0)

        return layout(width, height) {
            var y = 0
            rows.forEachIndexed { index, row ->
                row.forEachIndexed { j, placeable ->
                    placeable.placeRelative(x = j * (cellWidth + gap), y = y)
                }
                y += rowHeights[index] + gap
            }
        }
    }
}
