package com.melderia.local

import com.melderia.media.FileNames
import com.melderia.media.MatchKind
import java.util.HashMap

/**
 * Matching des fichiers locaux par nom de fichier :
 *  1. égalité exacte sur le nom de base du fichier
 *  2. sinon égalité insensible à la casse
 *  3. sinon égalité sur le nom "normalisé" (FileNames.normalize).
 * Si plusieurs fichiers correspondent, le premier trouvé est retenu.
 */
object LocalMatcher {
    data class Match(val file: LocalFile, val kind: MatchKind)

    private val videoExtensions = setOf(
        "mkv", "mp4", "m4v", "avi", "mov", "webm", "wmv", "flv",
        "ts", "m2ts", "mts", "mpg", "mpeg", "ogv", "3gp", "vob",
    )

    /** Reconnaissance par MIME ou par extension. */
    fun isVideo(name: String, mimeType: String?): Boolean =
        mimeType?.startsWith("video/") == true ||
            name.substringAfterLast('.', "").lowercase() in videoExtensions

    /** Audio : par MIME ou par nom de fichier. */
    fun isAudio(name: String, mimeType: String?): Boolean =
        mimeType?.startsWith("audio/") == true || FileNames.isAudio(name)

    /** Vidéo ou audio. */
    fun isMedia(name: String, mimeType: String?): Boolean =
        isVideo(name, mimeType) || isAudio(name, mimeType)

    fun find(files: List<LocalFile>, fileName: String): Match? {
        // Local names are compared only against the base name of fileName.
        val target = FileNames.baseName(fileName)
        files.firstOrNull { it.name == target }?.let { return Match(it, MatchKind.EXACT_FILENAME) }
        // A match that differs only in case is still reported as EXACT_FILENAME.
        files.firstOrNull { it.name.equals(target, ignoreCase = true) }
            ?.let { return Match(it, MatchKind.EXACT_FILENAME) }
        val targetNorm = FileNames.normalize(target)
        // An empty normalized name would match every file that also normalizes to empty, so it
        // gives no match.
        if (targetNorm.isEmpty()) return null
        return files.firstOrNull { FileNames.normalize(it.name) == targetNorm }
            ?.let { Match(it, MatchKind.NORMALIZED_FILENAME) }
    }

    /**
     * Index précalculé pour matcher N fichiers distants contre M locaux
     * sans reparcourir la liste (get O(1) sur le nom / le nom normalisé).
     */
    class Index(files: List<LocalFile>) {
        private val exact = HashMap<String, LocalFile>()
        private val anyCase = HashMap<String, LocalFile>()
        private val normalized = HashMap<String, LocalFile>()

        init {
            for (file in files) {
                // putIfAbsent keeps the first file for each key, the same first-found rule as
                // firstOrNull.
                exact.putIfAbsent(file.name, file)
                anyCase.putIfAbsent(caseKey(file.name), file)
                val norm = FileNames.normalize(file.name)
                // Files that normalize to empty are never indexed, since find returns null for an
                // empty target.
                if (norm.isNotEmpty()) normalized.putIfAbsent(norm, file)
            }
        }

        fun find(fileName: String): Match? {
            val target = FileNames.baseName(fileName)
            exact[target]?.let { return Match(it, MatchKind.EXACT_FILENAME) }
            anyCase[caseKey(target)]?.let { return Match(it, MatchKind.EXACT_FILENAME) }
            val norm = FileNames.normalize(target)
            if (norm.isEmpty()) return null
            return normalized[norm]?.let { Match(it, MatchKind.NORMALIZED_FILENAME) }
        }

        /** Clé insensible à la casse, caractère par caractère (majuscule puis minuscule). */
        private fun caseKey(name: String): String = buildString(name.length) {
            // Going to upper then lower case for each character follows equals(ignoreCase = true),
            // so the index finds what the linear find's second pass finds.
            name.forEach { append(it.uppercaseChar().lowercaseChar()) }
        }
    }
}
