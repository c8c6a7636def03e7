/*
 * Saves a room password under its key through settingsStore.
 */
package com.melderia

suspend fun AppContainer.saveRoomPassword(key: String, password: String) {
    settingsStore.saveRoomPassword(key, password)
}
