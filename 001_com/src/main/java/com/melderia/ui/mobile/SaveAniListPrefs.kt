package com.melderia.ui.mobile

import androidx.compose.runtime.State
import com.melderia.AppContainer
import com.melderia.data.AppSettings

/**
 * Only dub changes here. The ask-first flag is written back unchanged from the current settings.
 */
internal suspend fun saveAniListAutoUpdate(
    container: AppContainer,
    dub: Boolean,
    settings: State<AppSettings>,
) = container.settingsStore.saveAniListPrefs(
    dub,
    settings.value.anilistAskFirst,
)

internal suspend fun saveAniListPrefs(
    container: AppContainer,
    on: Boolean,
    settings: State<AppSettings>
) {
    // Only the second preference changes; the auto-update flag is re-saved from the current
    // settings value.
    container.settingsStore.saveAniListPrefs(settings.value.anilistAutoUpdate, on)
}
