/*
 * Returns the saved room passwords from settingsStore as a map.
 */
package com.melderia

suspend fun AppContainer.savedRoomPasswords(): Map<String, String> = settingsStore.roomPasswords()
