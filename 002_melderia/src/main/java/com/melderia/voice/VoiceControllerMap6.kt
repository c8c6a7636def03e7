/*
 * Turns each upstream settings value into its AI noise-suppression flag; repeated values are
 * emitted again, not filtered out.
 */
package com.melderia.voice

import com.melderia.data.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VoiceControllerMap6(private val source: Flow<Any?>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) = source.collect { value ->
        val s = value as AppSettings
        collector.emit(s.voiceAiNoiseSuppression)
    }
}
