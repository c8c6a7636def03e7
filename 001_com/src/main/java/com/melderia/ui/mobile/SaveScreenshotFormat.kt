package com.melderia.ui.mobile

import com.melderia.AppContainer

/**
 * [jpeg] saves "jpg", otherwise "png" (the default).
 * Exceptions from the settings store are not caught and reach the caller.
 */
internal suspend fun saveScreenshotFormat(container: AppContainer, jpeg: Boolean) {
    container.settingsStore.saveScreenshotFormat(if (jpeg) "jpg" else "png")
}
