/*
 * Hands a directory URI string to the container's settings store without checking or changing it.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal suspend fun saveScreenshotDirectory(container: AppContainer, uri: String) {
    container.settingsStore.saveScreenshotDirectory(uri)
}
