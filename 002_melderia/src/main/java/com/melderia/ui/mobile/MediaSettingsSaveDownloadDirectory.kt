/*
 * Suspends while the settings store saves the download directory URI string unchanged.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

private suspend fun mediaSettingsSaveDownloadDirectory(container: AppContainer, uri: String) =
    container.settingsStore.saveDownloadDirectory(uri)
