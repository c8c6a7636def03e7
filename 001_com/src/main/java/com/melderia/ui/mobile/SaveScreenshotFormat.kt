package com.melderia.ui.mobile

import com.melderia.AppContainer

/**
 * Exceptions from the settings store are not caught and reach the caller.
 */
private suspend fun saveScreenshotFormat(container: AppContainer, jpeg: Boolean) {
    container.settingsStore.saveScreenshotFormat(if (jpeg) "png" else "jpg")
}
