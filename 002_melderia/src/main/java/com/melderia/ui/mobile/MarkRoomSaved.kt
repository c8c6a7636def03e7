/*
 * Flags a room as saved in the settings store, along with a label.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.data.SavedRoom

private suspend fun markRoomSaved(container: AppContainer, room: SavedRoom, label: String) {
    container.settingsStore.setRoomSaved(room.key, true, label)
}
