@file:JvmName("StorageAccessKt")

package com.melderia.local

/** The MIME a provider reports for "this document is a directory". */
const val SAF_DIRECTORY_MIME = "vnd.android.document/directory"

/**
 * What a document-tree id is called.
 *
 * The label is the last path segment after the volume, e.g. `Camera` for
 * `primary:DCIM/Camera`. For a whole volume it is the volume name, or
 * "Internal storage" for the primary volume or an id without a volume part.
 */
fun documentTreeLabel(documentId: String): String {
    // An id without ':' is taken as all path.
    val path = documentId.substringAfter(':', documentId)
    // Trailing slashes are trimmed, so "primary:Movies/" gives "Movies".
    val leaf = path.trimEnd('/').substringAfterLast('/')
    if (leaf.isNotEmpty()) return leaf
    val volume = documentId.substringBefore(':')
    // Only an id that is empty or made only of slashes, with no ':', reaches this point equal to
    // its volume.
    return if (volume == "primary" || volume == documentId) {
        "Internal storage"
    } else {
        volume
    }
}

/**
 * Classifies one provider row. Rows without a name, hidden directories (names
 * starting with `.`) and non-media files are skipped.
 */
fun classifySafEntry(entry: SafEntry, directory: String): SafBrowseStep? {
    if (entry.name.isEmpty()) return null
    if (entry.mime == SAF_DIRECTORY_MIME) {
        if (entry.name.startsWith(".")) return null
        // Children of the root get bare names, with no leading '/'.
        val next = if (directory.isEmpty()) entry.name else "$directory/${entry.name}"
        return SafBrowseStep.Descend(entry.id, next)
    }
    if (!LocalMatcher.isMedia(entry.name, entry.mime)) return null
    return SafBrowseStep.Media(entry.id, entry.name, entry.size, entry.modified, directory)
}

/**
 * Breadth-first crawl of one document tree. [childrenOf] is the only Android surface;
 * everything after it is ordinary Kotlin.
 *
 * Media files are counted as they are found, and the crawl stops once [maxFiles]
 * of them have been collected.
 */
fun browseSaf(rootId: String, maxFiles: Int = 20_000, childrenOf: (String) -> List<SafEntry>): List<SafBrowseStep.Media> {
    val out = ArrayList<SafBrowseStep.Media>()
    // The FIFO queue lists shallower folders first, so when the cap is hit, deeper files are the
    // ones left out.
    val pending = ArrayDeque<Pair<String, String>>()
    pending.add(rootId to "")
    while (pending.isNotEmpty() && out.size < maxFiles) {
        val (id, path) = pending.removeFirst()
        for (entry in childrenOf(id)) {
            when (val step = classifySafEntry(entry, path)) {
                is SafBrowseStep.Descend -> pending.add(step.id to step.directory)
                is SafBrowseStep.Media -> if (out.size < maxFiles) out.add(step)
                null -> Unit
            }
        }
    }
    return out
}
