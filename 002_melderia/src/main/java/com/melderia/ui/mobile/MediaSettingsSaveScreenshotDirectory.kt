/*
 * Suspends while the settings store saves the screenshot directory URI string unchanged.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

private suspend fun mediaSettingsSaveScreenshotDirectory(container: AppContainer, uri: String) =
    container.settingsStore.saveScreenshotDirectory(uri)
