/*
 * Collector adapter that forwards the AI noise-suppression flag of each value it receives to
 * downstream.
 */
package com.melderia.voice

import com.melderia.data.AppSettings
import kotlinx.coroutines.flow.FlowCollector

class VoiceControllerMap7Collector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // T is unconstrained, so the element type is checked only here, at runtime.
        val s = value as AppSettings
        downstream.emit(s.voiceAiNoiseSuppression)
    }
}
