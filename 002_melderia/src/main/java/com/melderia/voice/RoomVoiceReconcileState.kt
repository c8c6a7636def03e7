package com.melderia.voice

import com.melderia.syncplay.RoomState
import com.melderia.syncplay.VoiceDescriptor

/**
 * Inputs used to reconcile voice state against the in-room state, captured as a
 * single data class.
 *
 *  - [room]: the room currently being tracked.
 *  - [hasOthers]: another occupant besides me is in the room.
 *  - [voiceAvailable]: voice is available in this room.
 *  - [descriptor]: the voice descriptor, if any.
 *  - [disabledMsg]: the reason voice is disabled, if any.
 *  - [serverLacksVoice]: the server does not offer voice.
 *
 * Equality / hashCode are structural, so identical inputs compare equal.
 */
internal data class RoomVoiceReconcileState(
    val room: String,
    val hasOthers: Boolean,
    val voiceAvailable: Boolean,
    val descriptor: VoiceDescriptor?,
    val disabledMsg: String?,
    val serverLacksVoice: Boolean,
) {
    companion object {
        /** Lacks voice: a session without voice and with no disabled message. */
        fun from(room: RoomState): RoomVoiceReconcileState {
            val yp = room.yarmiplay
            val lacks = yp.session && !yp.voiceAvailable && yp.voiceDisabledMessage == null
            return RoomVoiceReconcileState(room.room, room.others.isNotEmpty(), yp.voiceAvailable, yp.voice, yp.voiceDisabledMessage, lacks)
        }
    }
}
