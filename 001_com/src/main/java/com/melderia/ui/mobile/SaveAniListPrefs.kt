package com.melderia.ui.mobile

import androidx.compose.runtime.State
import com.melderia.AppContainer
import com.melderia.data.AppSettings

/**
 * Only dub changes here. The ask-first flag is written back unchanged from the current settings.
 */
private suspend fun saveAniListPrefs(
    container: AppContainer,
    dub: Boolean,
    settings: State<AppSettings>,
) = container.settingsStore.saveAniListPrefs(
    dub,
    settings.value.anilistAskFirst,
)
