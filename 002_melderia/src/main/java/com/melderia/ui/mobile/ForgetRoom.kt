/*
 * Removes a saved room from the settings store by its key.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.data.SavedRoom

private suspend fun forgetRoom(container: AppContainer, room: SavedRoom) {
    container.settingsStore.forgetSavedRoom(room.key)
}
