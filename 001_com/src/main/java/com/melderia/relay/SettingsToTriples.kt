package com.melderia.relay

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Преобразование настроек в кортеж (Wi-Fi, мобильная сеть, размер кэша в ГБ). */
class SettingsToTriples(private val source: Flow<com.melderia.data.AppSettings>) : Flow<Triple<Boolean, Boolean, Int>> {
    /**
     * Each collect starts a new collection of source; values are neither cached nor deduplicated.
     */
    override suspend fun collect(collector: FlowCollector<Triple<Boolean, Boolean, Int>>) {
        source.collect(SettingsToTriplesCollector(collector))
    }
}
