/*
 * Suspends while the settings store saves the chosen theme's key rather than the theme itself.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.ui.theme.AppTheme

internal suspend fun appearanceSettingsSaveTheme(container: AppContainer, theme: AppTheme) =
    container.settingsStore.saveTheme(theme.key)
