/*
 * Maps a settings flow to its voice bitrate, one Int per upstream element, without dropping
 * unchanged values.
 */
package com.melderia.voice

import com.melderia.data.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VoiceControllerMap8(private val source: Flow<Any?>) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) = source.collect { value ->
        val s = value as AppSettings
        collector.emit(s.voiceBitrate)
    }
}
