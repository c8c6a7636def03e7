/*
 * Clears a room's saved flag in the settings store, passing no label.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.data.SavedRoom

private suspend fun markRoomUnsaved(container: AppContainer, room: SavedRoom) {
    container.settingsStore.setRoomSaved(room.key, false)
}
