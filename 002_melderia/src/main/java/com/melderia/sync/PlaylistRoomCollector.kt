package com.melderia.sync

import com.melderia.Logger
import com.melderia.syncplay.Filenames
import com.melderia.syncplay.RoomState
import kotlinx.coroutines.flow.FlowCollector

internal class PlaylistRoomCollector(private val controller: PlaylistController) : FlowCollector<RoomState> {
    override suspend fun emit(room: RoomState) {
        // The status is read once. The NotFound branch returns before any check for a larger relay
        // copy.
        val status = controller._status.value
        // The room is on a file we couldn't find, and a relay copy of it now exists: load it.
        if (status is PlaylistStatus.NotFound && status.fileName == room.currentPlaylistFile && controller.findRelay(status.fileName) != null) {
            controller.loadFromRoom(status.fileName, autoplay = false)
            return
        }
        // The file being switched to, or else the one already loaded.
        val media = controller.pending?.media ?: controller._nowPlaying.value ?: return
        // A relay copy itself is never switched.
        if (controller.isRelayCopy(media)) return
        // Switch only when a larger relay copy supersedes the local one.
        if (controller.isOutdatedByRelay(media.fileName, media.sizeBytes)) {
            Logger.i("PlaylistController", "Switching '${media.fileName}' from smaller copy (${media.sizeBytes} B) to larger relay copy")
            val fname = media.fileName
            // A position is saved only past one second, so a barely started file leaves no resume
            // point.
            if (controller.player.isFileLoaded && controller.player.currentPosition() > 1.0) controller.saveSeekPosition(fname, controller.player.currentPosition())
            // Drop remembered playables for this name that the relay also outdates, so the reload
            // cannot reuse a smaller copy.
            controller.knownPlayables.entries.removeAll {
                Filenames.same(it.key, fname) && controller.isOutdatedByRelay(fname, it.value.playable.sizeBytes)
            }
            controller.loadFromRoom(fname, autoplay = false)
        }
    }
}
