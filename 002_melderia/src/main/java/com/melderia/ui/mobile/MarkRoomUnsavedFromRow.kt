/*
 * Clears the saved flag of a row's room by key, without a label.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.data.SavedRoom

private suspend fun markRoomUnsavedFromRow(container: AppContainer, room: SavedRoom) {
    container.settingsStore.setRoomSaved(room.key, false)
}
