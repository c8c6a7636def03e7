package com.melderia.player

/**
 * Decides whether an embedded libmpv build exposes the lavfi filters a graph
 * needs, by scanning the raw library bytes for the NUL-terminated filter names.
 */
object LavfiProbe {
    /** True if [library] holds [name] as a whole NUL-terminated string. */
    fun contains(library: ByteArray, name: String): Boolean {
        // A blank name would match anywhere, so it never counts as present.
        if (name.isEmpty()) return false
        val needle = name.encodeToByteArray()
        // A library shorter than the name gives an empty range, so no match.
        nextOffset@ for (i in 0..library.size - needle.size) {
            for (j in needle.indices) if (library[i + j] != needle[j]) continue@nextOffset
            val after = i + needle.size
            // The match must end at a NUL or the array's end, so "asplit" inside "asplitx" fails.
            if (after != library.size && library[after] != 0.toByte()) continue
            // The array start counts as a boundary, like a NUL.
            val before = if (i == 0) 0 else library[i - 1].toInt() and 0xFF
            // A name character right before the match means it is only the
            // tail of a longer name.
            if (before == 0 || !isNameChar(before)) return true
        }
        return false
    }

    /**
     * Does [library] carry every filter [graph] needs? asplit/aresample are always
     * required; showfreqs/showspectrum only when the graph uses them. An empty
     * graph or a null [library] passes.
     */
    fun supports(library: ByteArray?, graph: String): Boolean {
        if (graph.isEmpty()) return true
        val needed = mutableListOf("asplit", "aresample")
        // Plain substring tests, so any graph text containing these names requires them.
        if (graph.contains("showfreqs")) needed += "showfreqs"
        if (graph.contains("showspectrum")) needed += "showspectrum"
        return library == null || needed.all { contains(library, it) }
    }

    private fun isNameChar(c: Int): Boolean =
        c in 'a'.code..'z'.code || c in 'A'.code..'Z'.code || c in '0'.code..'9'.code || c == '_'.code
}
