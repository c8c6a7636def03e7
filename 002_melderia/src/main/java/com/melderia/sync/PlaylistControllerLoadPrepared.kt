package com.melderia.sync

import com.melderia.Logger
import kotlinx.coroutines.Deferred

/** Awaits a background preparation, then plays it; if it came back missing, locates the file again. */
internal suspend fun PlaylistController.loadPrepared(
    ahead: Deferred<RoomLocation>,
    filename: String,
    resetPosition: Boolean,
    quiet: Boolean,
) {
    val prepared = ahead.await()
    Logger.i("PlaylistController", "'$filename' was prepared ahead: ${describe(prepared)}")
    // A Missing preparation is not final; the file is located again, and only that second result
    // reaches play.
    val location = if (prepared is RoomLocation.Missing) locate(filename) else prepared
    play(location, filename, resetPosition, quiet)
}
