package com.melderia.media

/**
 * Rules for media file names: the base name of a path or URL, a normalised form for loose
 * matching, audio extensions, and the title/season/episode/year a release name carries.
 */
object FileNames {
    /** What a file name says about its content; every number may be missing. */
    data class Parsed(val title: String, val season: Int?, val episode: Int?, val year: Int?)

    private val audioExtensions = setOf(
        "mp3", "flac", "m4a", "aac", "ogg", "oga", "opus", "wav", "wma", "alac", "ape", "mka", "aiff", "aif",
    )
    private val knownExtensions = audioExtensions + SUBTITLE_EXTENSIONS + setOf(
        "mkv", "mp4", "m4v", "avi", "mov", "webm", "wmv", "flv", "ts", "m2ts", "mts", "mpg", "mpeg", "ogv", "3gp", "vob",
    )

    // [Group], (1080p), {tags}: dropped before matching and parsing.
    private val brackets = Regex("""\[[^\]]*]|\([^)]*\)|\{[^}]*}""")
    private val seasonEpisode = Regex("""(?i)\bs(\d{1,2})[ ._-]?e(\d{1,4})""")
    private val crossed = Regex("""(?i)\b(\d{1,2})x(\d{2,3})\b""")
    private val episodeWord = Regex("""(?i)\b(?:episode|ep|e)[ ._-]?(\d{1,4})\b""")
    private val dashNumber = Regex("""\s-\s(\d{1,4})(?:v\d)?(?=\s|$)""")
    private val bareNumber = Regex("""^(\d{1,4})(?:v\d)?(?=\s|$)""")
    private val year = Regex("""\b(19\d\d|20\d\d)\b""")
    private val seasonDir = Regex("""(?i)^(?:season|series|s)\s*(\d{1,2})$""")

    /** The last path segment of [name] (a path, a URL or a bare name), without any URL query. */
    fun baseName(name: String): String =
        name.substringBefore('?').trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')

    /** Lower-case letters and digits, words single-spaced; no extension, no bracketed tags. */
    fun normalize(name: String): String =
        brackets.replace(stripExtension(baseName(name)), " ").lowercase()
            .replace(Regex("""[^\p{L}\p{N}]+"""), " ").trim()

    fun isAudio(name: String): Boolean = extension(name) in audioExtensions

    /** Title and whatever numbers the name carries; the title falls back to the cleaned name. */
    fun parse(fileName: String): Parsed {
        val clean = cleaned(fileName)
        val m = episodeMatch(clean)
        val y = year.findAll(clean).lastOrNull()
        val end = listOfNotNull(m?.range?.first, y?.range?.first?.takeIf { it > 0 }).minOrNull() ?: clean.length
        val title = clean.substring(0, end).trim(' ', '-').ifEmpty { clean }
        // "Movie (2019)": a year in brackets counts too.
        val tagged = Regex("""[(\[](19\d\d|20\d\d)[)\]]""").find(baseName(fileName))
        return Parsed(title, m?.let(::seasonOf), m?.let(::episodeOf), (y ?: tagged)?.groupValues?.get(1)?.toInt())
    }

    /**
     * The episode a name points at, or null when it carries no episode number. A name that is
     * only a number ("03.mkv") takes its title and season from [directory] ("Show/Season 2").
     */
    fun parseEpisode(fileName: String, directory: String? = null): Parsed? {
        val p = parse(fileName)
        val episode = p.episode ?: return null
        if (p.title != cleaned(fileName) || directory.isNullOrBlank()) return p
        val dirs = directory.split('/', '\\').filter { it.isNotBlank() }
        val seasonFromDir = dirs.lastOrNull()?.let { seasonDir.find(it.trim()) }?.groupValues?.get(1)?.toInt()
        val show = dirs.lastOrNull { seasonDir.find(it.trim()) == null } ?: return p
        return p.copy(title = parse(show).title, season = p.season ?: seasonFromDir, episode = episode)
    }

    private fun extension(name: String) = baseName(name).substringAfterLast('.', "").lowercase()

    private fun stripExtension(name: String) =
        if (extension(name) in knownExtensions) name.substringBeforeLast('.') else name

    // Dots and underscores read as spaces; bracketed tags go.
    private fun cleaned(fileName: String): String =
        brackets.replace(stripExtension(baseName(fileName)), " ").replace('.', ' ').replace('_', ' ')
            .replace(Regex("""\s+"""), " ").trim()

    private fun episodeMatch(s: String): MatchResult? =
        seasonEpisode.find(s) ?: crossed.find(s) ?: episodeWord.find(s) ?: dashNumber.find(s) ?: bareNumber.find(s)

    private fun seasonOf(m: MatchResult): Int? =
        if (m.groupValues.size > 2) m.groupValues[1].toInt() else null

    private fun episodeOf(m: MatchResult): Int = m.groupValues.last().toInt()
}
