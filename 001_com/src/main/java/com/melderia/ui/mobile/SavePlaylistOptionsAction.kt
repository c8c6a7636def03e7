/*
 * On run, saves the captured flag with the loop-playlist and loop-single-file values read from
 * sync at that moment.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.syncplay.SyncSettings

internal class SavePlaylistOptionsAction(
    private val container: AppContainer,
    private val on: Boolean,
    private val sync: SyncSettings,
) { suspend fun run() = container.settingsStore.savePlaylistOptions(on, sync.loopPlaylist, sync.loopSingleFile) }
