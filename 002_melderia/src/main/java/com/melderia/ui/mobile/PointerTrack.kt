package com.melderia.ui.mobile

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Tracks the pointer over an element for a [hoverAt] readout.
 *
 * Per pointer event:
 *  - Move or Enter with no button pressed: report the value under the pointer, mapped
 *    from its horizontal position onto [range].
 *  - Exit: clear the value.
 * Pressed events are ignored here.
 */
internal suspend fun AwaitPointerEventScope.pointerTrack(
    hoverAt: State<((Float?) -> Unit)?>,
    range: State<ClosedFloatingPointRange<Float>>,
) {
    while (true) {
        val ev = awaitPointerEvent()
        val c = ev.changes.firstOrNull() ?: continue
        // Exit clears even while pressed, so the readout never outlives the pointer.
        if (ev.type == PointerEventType.Exit) {
            hoverAt.value?.invoke(null)
            continue
        }
        val drag = c.pressed
        // Width is floored at 1 so a zero-size element cannot divide by zero; the fraction is
        // clamped, e.g. x 50 of width 200 over 0..100 gives 25.
        if (!drag && (ev.type == PointerEventType.Move || ev.type == PointerEventType.Enter)) {
            // Unpressed hover/mouse movement only.
            hoverAt.value?.invoke(
                range.value.start +
                    (c.position.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f) *
                    (range.value.endInclusive - range.value.start)
            )
        }
    }
}
