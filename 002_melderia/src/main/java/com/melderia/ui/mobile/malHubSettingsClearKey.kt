package com.melderia.ui.mobile

import com.melderia.AppContainer

// Per-show un-map: clears the saved mapping for this key.
internal suspend fun malHubSettingsClearKey(
    container: AppContainer,
    key: String
) = container.settingsStore.saveMalMapping(key, null)
