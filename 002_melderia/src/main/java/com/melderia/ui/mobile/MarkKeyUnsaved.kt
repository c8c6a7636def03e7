/*
 * Clears the saved flag of the room with the given key.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

private suspend fun markKeyUnsaved(container: AppContainer, key: String) {
    container.settingsStore.setRoomSaved(key, false)
}
