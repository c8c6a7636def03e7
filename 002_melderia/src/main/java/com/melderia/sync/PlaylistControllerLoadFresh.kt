package com.melderia.sync

/** When nothing is prepared for `filename`, re-scans the local folders (only for a fresh load),
 * then plays whatever resolves. */
internal suspend fun PlaylistController.loadFresh(
    fresh: Boolean,
    filename: String,
    resetPosition: Boolean,
    quiet: Boolean,
) {
    // Only a fresh load with local folders rescans before locating; other loads use the current
    // scan.
    if (fresh && local.hasFolders) local.refresh()
    val location = locate(filename)
    play(location, filename, resetPosition, quiet)
}
