package com.melderia.tracking.detect

/** A single season file (or local episode) the detector can use as a reference. */
data class EpisodeFile(
    /** Episode number. */
    val number: Int,
    /** Location of the file. */
    val url: String,
    /** Human-readable name (filename/title). */
    val fileName: String,
    val sizeBytes: Long,
    /** Duration in seconds, if known. */
    val duration: Double?,
    /** Whether this is a remote item. */
    val remote: Boolean,
) {
    /**
     * Rebuilt from name, size and url on every access, so changing any of these gives a different
     * key input.
     */
    val key: String get() = FingerprintCache.keyOf(fileName, sizeBytes, url)
}
