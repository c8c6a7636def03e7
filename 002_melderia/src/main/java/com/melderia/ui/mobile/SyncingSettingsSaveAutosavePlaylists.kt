/*
 * Suspends while the settings store saves the autosave-playlists flag unchanged.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal suspend fun syncingSettingsSaveAutosavePlaylists(container: AppContainer, enabled: Boolean) = container.settingsStore.saveAutosavePlaylists(enabled)
