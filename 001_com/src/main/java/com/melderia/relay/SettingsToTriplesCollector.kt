/*
 * Reduces each settings value to a triple of the Wi-Fi pre-download flag, the mobile pre-download
 * flag and the cache size.
 */
package com.melderia.relay

import kotlinx.coroutines.flow.FlowCollector

/** Коллектор для преобразования настроек. */
class SettingsToTriplesCollector(private val collector: FlowCollector<Triple<Boolean, Boolean, Int>>) : FlowCollector<com.melderia.data.AppSettings> {
    override suspend fun emit(value: com.melderia.data.AppSettings) {
        // All other settings fields are dropped.
        val triple = Triple(value.preDownloadPlaylistWifi, value.preDownloadPlaylistMobile, value.preDownloadCacheGb)
        collector.emit(triple)
    }
}
