/*
 * Deletes the saved room's entry by its key from the settings store.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.data.SavedRoom

internal suspend fun forgetRoom(container: AppContainer, r: SavedRoom) =
    container.settingsStore.forgetSavedRoom(r.key)
