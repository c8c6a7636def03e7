package com.melderia.sync

import com.melderia.data.SettingsStore

/**
 * Loads the seek positions persisted in [SettingsStore] into the controller's
 * in-memory seek-positions map. Entries already present in the map are kept;
 * stored values only fill in names the map doesn't have yet.
 */
internal class SeekPositionLoader(
    private val store: SettingsStore,
    private val controller: PlaylistController,
) {
    suspend operator fun invoke() {
        val stored = store.allSeekPositions()
        for ((name, secs) in stored) {
            // A name already in the map keeps its in-memory value; only missing names take the
            // stored seconds.
            controller.seekPositions.putIfAbsent(name, secs)
        }
    }
}
