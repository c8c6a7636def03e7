/*
 * Collector adapter that passes the stereo flag of each emitted settings value to downstream.
 */
package com.melderia.voice

import com.melderia.data.AppSettings
import kotlinx.coroutines.flow.FlowCollector

class VoiceControllerMap9Collector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The cast is checked at runtime, because T does not constrain callers.
        val s = value as AppSettings
        downstream.emit(s.voiceStereo)
    }
}
