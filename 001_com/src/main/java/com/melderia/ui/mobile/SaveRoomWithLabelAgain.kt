/*
 * Makes the same setRoomSaved call as saveRoomWithLabel: the room's key, true and the label.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.data.SavedRoom

internal suspend fun saveRoomWithLabelAgain(
    container: AppContainer,
    r: SavedRoom,
    label: String,
) = container.settingsStore.setRoomSaved(r.key, true, label)
