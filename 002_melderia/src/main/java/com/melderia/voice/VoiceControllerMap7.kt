/*
 * Projects each settings element of source onto its AI noise-suppression flag, emitting once per
 * upstream value, in order.
 */
package com.melderia.voice

import com.melderia.data.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VoiceControllerMap7(private val source: Flow<Any?>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) = source.collect { value ->
        val s = value as AppSettings
        collector.emit(s.voiceAiNoiseSuppression)
    }
}
