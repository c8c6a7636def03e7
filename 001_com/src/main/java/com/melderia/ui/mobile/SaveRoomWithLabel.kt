/*
 * Saves the room under its key with the given label through setRoomSaved.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.data.SavedRoom

internal suspend fun saveRoomWithLabel(
    container: AppContainer,
    r: SavedRoom,
    label: String,
) = container.settingsStore.setRoomSaved(r.key, true, label)
