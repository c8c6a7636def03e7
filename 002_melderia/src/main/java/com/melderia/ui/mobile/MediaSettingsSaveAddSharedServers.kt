/*
 * Suspends while the settings store saves the add-shared-servers flag unchanged.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

private suspend fun mediaSettingsSaveAddSharedServers(container: AppContainer, enabled: Boolean) =
    container.settingsStore.saveAddSharedServers(enabled)
