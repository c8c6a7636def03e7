package com.melderia.sync

// Adds the selected local files to the room playlist by file name.
internal suspend fun PlaylistController.addLocalFiles(uris: List<String>, at: Int?) {
    // Every file is remembered before all names are added in one call.
    val names = uris.map { remember(localPlayable(it)).playable.fileName }
    reportAdded(names.size, shared.add(names, at))
}
