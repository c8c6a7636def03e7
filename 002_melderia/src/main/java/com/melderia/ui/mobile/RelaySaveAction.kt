/*
 * Carries a save toggle's progress fraction and click handler; while saving is true, the label
 * offers stopping instead.
 */
package com.melderia.ui.mobile

class RelaySaveAction(
    val saving: Boolean,
    val fraction: Float,
    val onClick: () -> Unit,
) {
    val label: String get() = if (saving) "Stop saving" else "Save a copy"
}
