/*
 * Passes the bitrate unchanged, with no range check, to the container's settings store.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

suspend fun saveVoiceBitrate(container: AppContainer, bitrate: Int) {
    container.settingsStore.saveVoiceBitrate(bitrate)
}
