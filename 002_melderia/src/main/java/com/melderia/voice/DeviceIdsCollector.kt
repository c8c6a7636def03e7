/*
 * Maps each settings emission to one (input, output) voice device id pair, forwarded downstream in
 * order.
 */
package com.melderia.voice

import com.melderia.data.AppSettings

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceIdsCollector(
    private val downstream: FlowCollector<Pair<String, String>>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        downstream.emit(value.voiceInputDeviceId to value.voiceOutputDeviceId)
    }
}
