package com.melderia.ui.mobile

import androidx.compose.runtime.State
import com.melderia.AppContainer
import com.melderia.data.AppSettings

/**
 * Only the auto-update flag changes here. The ask-first flag is written back unchanged from the current settings.
 */
internal suspend fun saveAniListAutoUpdate(
    container: AppContainer,
    autoUpdate: Boolean,
    settings: State<AppSettings>,
) = container.settingsStore.saveAniListPrefs(
    autoUpdate,
    settings.value.anilistAskFirst,
)

internal suspend fun saveAniListAskFirst(
    container: AppContainer,
    askFirst: Boolean,
    settings: State<AppSettings>
) {
    // Only the ask-first flag changes; the auto-update flag is re-saved from the current
    // settings value.
    container.settingsStore.saveAniListPrefs(settings.value.anilistAutoUpdate, askFirst)
}
