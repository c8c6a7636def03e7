package com.melderia.sync

import com.melderia.data.SavedRoom
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.RoomState

/**
 * The room's say on skipping openings and endings; alone ([inRoom] false) the user's own setting
 * decides. A plain Syncplay server shares no such setting, so it is this user's choice kept with
 * the saved room ([SavedRoom.autoSkip]), not [shared].
 */
data class RoomSkip(
    val inRoom: Boolean = false,
    val on: Boolean = false,
    /** One setting for everyone in the room, rather than this user's choice on this server. */
    val shared: Boolean = false,
    /** Whether this user may change the shared setting. */
    val canChange: Boolean = true,
    /** Who last changed the shared setting. */
    val setBy: String? = null,
) {
    companion object {
        /** For [room], kept as [key] ([SavedRoom.key]), with the choice kept among the [saved] rooms. */
        fun of(room: RoomState, key: String?, saved: List<SavedRoom>): RoomSkip =
            RoomSkip(room.status != ConnectionStatus.DISCONNECTED, saved.any { it.key == key && it.autoSkip })
    }
}
