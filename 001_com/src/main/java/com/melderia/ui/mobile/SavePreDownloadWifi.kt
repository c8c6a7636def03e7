package com.melderia.ui.mobile

import androidx.compose.runtime.State

import com.melderia.AppContainer
import com.melderia.data.AppSettings

/**
 * Saves both flags in one call, taking the mobile value from sd when this runs.
 */
internal suspend fun savePreDownloadWifi(
    c: AppContainer,
    wifi: Boolean,
    sd: State<AppSettings>,
) {
    // Arguments are (wifi, mobile); the mobile flag keeps its current value.
    c.settingsStore.savePreDownloadPlaylist(
        wifi,
        sd.value.preDownloadPlaylistMobile,
    )
}
