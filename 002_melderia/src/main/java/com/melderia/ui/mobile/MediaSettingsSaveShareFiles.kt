/*
 * Suspends while the settings store saves the share-files flag unchanged.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

private suspend fun mediaSettingsSaveShareFiles(container: AppContainer, enabled: Boolean) =
    container.settingsStore.saveShareFiles(enabled)
