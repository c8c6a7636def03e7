/*
 * Stores whatever the container's debug-report save returns in the given Compose state, replacing
 * the previous value.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

import com.melderia.AppContainer

internal suspend fun saveDebugReport(container: AppContainer, saved: MutableState<String?>) {
    saved.value = container.saveDebugReport()
}
