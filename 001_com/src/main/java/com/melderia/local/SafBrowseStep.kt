package com.melderia.local

/**
 * A classified document-tree child, independent of Android's Cursor so the crawl
 * is a pure function a test can drive without an [android.content.Context].
 */
sealed class SafBrowseStep {
    /**
     * Holds the child's id to list next and its slash-joined path from the tree root.
     */
    data class Descend(val id: String, val directory: String) : SafBrowseStep()

    /**
     * The directory is the containing folder's path, empty for the root.
     */
    data class Media(
        val id: String,
        val name: String,
        val size: Long,
        val modified: Long,
        val directory: String,
    ) : SafBrowseStep()
}
