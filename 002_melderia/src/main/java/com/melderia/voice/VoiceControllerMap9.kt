/*
 * Maps a settings flow to its stereo flag, emitting once per upstream element, in the order
 * received.
 */
package com.melderia.voice

import com.melderia.data.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VoiceControllerMap9(private val source: Flow<Any?>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) = source.collect { value ->
        val s = value as AppSettings
        collector.emit(s.voiceStereo)
    }
}
