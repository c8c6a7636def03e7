package com.melderia.local

/**
 * A media file in one of the library's folders. [directory] is its folder inside that library
 * folder ("" at the top, "Show/Season 1" deeper); [folderUri] names the library folder.
 */
data class LocalFile(
    val name: String,
    val uri: String,
    val sizeBytes: Long,
    val modified: Long,
    val directory: String,
    val folderUri: String,
)
