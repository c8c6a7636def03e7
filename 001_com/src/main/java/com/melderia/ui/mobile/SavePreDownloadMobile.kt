package com.melderia.ui.mobile

import androidx.compose.runtime.State

import com.melderia.AppContainer
import com.melderia.data.AppSettings

/**
 * Saves both flags in one call, taking the Wi-Fi value from sd when this runs.
 */
internal suspend fun savePreDownloadMobile(
    c: AppContainer,
    mobile: Boolean,
    sd: State<AppSettings>,
) {
    // Arguments are (wifi, mobile); the Wi-Fi flag keeps its current value.
    c.settingsStore.savePreDownloadPlaylist(
        sd.value.preDownloadPlaylistWifi,
        mobile,
    )
}
