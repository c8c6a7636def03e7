/*
 * Delegates to the settings store's clearMalMappings on the container, suspending until it
 * returns.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal suspend fun malHubSettingsClearAll(container: AppContainer) = container.settingsStore.clearMalMappings()
