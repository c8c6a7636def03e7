package com.melderia.sync

import com.melderia.syncplay.RelayFile

/**
 * Combine step for the room-shape triple, the resolving-playlist boolean
 * and the relay file list: pairs the triple with the boolean. The file
 * list is not part of the result.
 */
internal class RoomBusyCombiner {
    /**
     * files is dropped from the result; callers see only the room triple and the busy flag.
     */
    suspend operator fun invoke(
        room: Triple<Boolean, List<String>, Int?>,
        busy: Boolean,
        files: List<RelayFile>,
    ): Pair<Triple<Boolean, List<String>, Int?>, Boolean> = room to busy
}
