/*
 * Forwards the voice bitrate of each value emitted into it to downstream, suspending until
 * downstream accepts it.
 */
package com.melderia.voice

import com.melderia.data.AppSettings
import kotlinx.coroutines.flow.FlowCollector

class VoiceControllerMap8Collector<T>(private val downstream: FlowCollector<Int>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val s = value as AppSettings
        downstream.emit(s.voiceBitrate)
    }
}
