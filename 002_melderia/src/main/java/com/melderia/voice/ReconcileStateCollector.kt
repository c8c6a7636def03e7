/*
 * Converts each Syncplay room state into one RoomVoiceReconcileState, forwarded downstream.
 */
package com.melderia.voice

import com.melderia.syncplay.RoomState

import kotlinx.coroutines.flow.FlowCollector

internal class ReconcileStateCollector(
    private val downstream: FlowCollector<RoomVoiceReconcileState>,
) : FlowCollector<RoomState> {
    override suspend fun emit(value: RoomState) {
        val yp = value.yarmiplay
        val disabledMsg = yp.voiceDisabledMessage
        // True only in a session where voice is unavailable and no disabled message exists; any
        // message makes it false.
        val lacks = yp.session && !yp.voiceAvailable && disabledMsg == null
        downstream.emit(
            RoomVoiceReconcileState(
                value.room,
                value.others.isNotEmpty(),
                yp.voiceAvailable,
                yp.voice,
                disabledMsg,
                lacks,
            ),
        )
    }
}
