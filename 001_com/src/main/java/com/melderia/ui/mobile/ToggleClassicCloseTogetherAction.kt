/*
 * Saves the opposite of the captured closeTogether value, so running it twice writes the same
 * value both times.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal class ToggleClassicCloseTogetherAction(
    private val container: AppContainer,
    private val closeTogether: Boolean,
) { suspend fun run() = container.settingsStore.saveClassicCloseTogether(!closeTogether) }
