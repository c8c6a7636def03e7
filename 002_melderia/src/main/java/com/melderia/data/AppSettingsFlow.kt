/*
 * Cold flow that turns each preferences snapshot from the source into AppSettings through
 * SettingsStore.read.
 */
package com.melderia.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Equivalent of `source.map { store.read(it) }`. */
class AppSettingsFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<AppSettings> {
    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        // Every collect subscribes to source again, wrapping the caller's collector.
        source.collect(AppSettingsCollector(collector, store))
    }
}
