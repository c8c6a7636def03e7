/*
 * Suspends while the settings store saves the given device name unchanged.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal suspend fun syncingSettingsSaveDeviceName(container: AppContainer, name: String) = container.settingsStore.saveDeviceName(name)
