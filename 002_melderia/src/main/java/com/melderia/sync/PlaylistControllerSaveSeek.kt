package com.melderia.sync

import com.melderia.data.SettingsStore

/** Records `position` as where `fileName` was last explicitly seeked to. */
internal suspend fun saveSeekPositionTo(store: SettingsStore, fileName: String, position: Double) =
    store.saveSeekPosition(fileName, position)
