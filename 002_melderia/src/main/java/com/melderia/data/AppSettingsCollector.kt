package com.melderia.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to [AppSettings] via [SettingsStore.read] and emits it downstream. */
class AppSettingsCollector(
    private val downstream: FlowCollector<AppSettings>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    /**
     * Snapshots are converted one by one in arrival order; an exception from read propagates to
     * the collector.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(store.read(value))
    }
}
