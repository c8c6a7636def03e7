package com.melderia.voice

import com.melderia.data.AppSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow dos ids de dispositivo de voz (entrada, saida) dos settings. */
private class DeviceIdsFlow(private val source: Flow<AppSettings>) : Flow<Pair<String, String>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, String>>) {
        // Emits one (input, output) pair per settings value, unchanged repeats included.
        source.collect(DeviceIdsCollector(collector))
    }
}
