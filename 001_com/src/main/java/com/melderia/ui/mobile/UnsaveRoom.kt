/*
 * Clears the saved flag for the room's key through setRoomSaved.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.data.SavedRoom

internal suspend fun unsaveRoom(container: AppContainer, r: SavedRoom) =
    container.settingsStore.setRoomSaved(r.key, false)
