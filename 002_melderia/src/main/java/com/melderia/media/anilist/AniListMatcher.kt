package com.melderia.media.anilist

import com.melderia.media.EpisodeInfo
import com.melderia.media.mal.MalMapping
import java.text.Normalizer

/** Read-only access to AniList anime and the viewer's lists. */
interface AniListCatalog {
    suspend fun search(query: String): List<AniListAnime>
    suspend fun anime(id: Int): AniListAnime

    /** The viewer's CURRENT and REPEATING entries. */
    suspend fun watching(): List<AniListAnime>
    suspend fun completed(): List<AniListAnime>
}

/** The anime and its episode for a played file; [candidates] are the other choices when not [sure]. */
data class AniListMatch(
    val anime: AniListAnime,
    val episode: Int,
    val sure: Boolean,
    val candidates: List<AniListAnime> = emptyList(),
)

/**
 * Finds the AniList anime of a played episode. A saved mapping (its malId holds the AniList id)
 * is taken as it is. Otherwise the series title is searched and compared, normalised, with each
 * title and synonym; the season wanted must be the one a title names (none names season 1).
 * Among several close titles one of the episode's year, then one on the viewer's watching or
 * completed list, wins; when none stands out, or the episode lies past the episode count, the
 * match is not sure.
 */
class AniListMatcher(private val catalog: AniListCatalog) {

    private class Scored(val anime: AniListAnime, val score: Double, val fits: Boolean, val listed: Boolean)

    suspend fun match(info: EpisodeInfo, mapping: MalMapping?): AniListMatch? {
        val episode = info.episode ?: 1
        if (mapping != null) return AniListMatch(catalog.anime(mapping.malId), episode - mapping.offset, sure = true)

        val lists = catalog.watching() + catalog.completed()
        val listed = lists.map { it.id }.toSet()
        val wanted = baseTitle(info.seriesName)
        val season = info.season ?: seasonOf(normalise(info.seriesName))?.first ?: 1
        val scored = (catalog.search(info.seriesName) + lists).distinctBy { it.id }.map { anime ->
            val names = listOf(anime.title) + anime.synonyms
            Scored(
                anime,
                names.maxOf { similarity(wanted, baseTitle(it)) },
                (names.firstNotNullOfOrNull { seasonOf(normalise(it))?.first } ?: 1) == season &&
                    (info.episode == null || anime.format !in FILM_FORMATS),
                anime.id in listed,
            )
        }.filter { it.score >= MIN_SCORE }
            .sortedWith(compareByDescending<Scored> { it.fits }.thenByDescending { it.score }.thenByDescending { it.listed })
        if (scored.isEmpty()) return null

        var close = scored.filter { it.fits && it.score >= CLOSE_SCORE }
        for (rule in listOf<(Scored) -> Boolean>({ info.year != null && it.anime.year == info.year }, { it.listed })) {
            if (close.size > 1) close.filter(rule).takeIf { it.isNotEmpty() }?.let { close = it }
        }
        val pick = info.malId?.let { id -> scored.find { it.anime.idMal == id } } ?: close.singleOrNull()
        val best = (pick ?: scored.first()).anime
        val sure = pick != null && (best.episodes == 0 || episode <= best.episodes)
        val others = if (sure) emptyList() else scored.map { it.anime }.filter { it.id != best.id }.take(MAX_CANDIDATES)
        return AniListMatch(best, episode, sure, others)
    }

    private companion object {
        const val CLOSE_SCORE = 0.9
        const val MIN_SCORE = 0.6
        const val MAX_CANDIDATES = 10
        val FILM_FORMATS = setOf("MOVIE", "MUSIC")

        val ROMAN = mapOf("ii" to 2, "iii" to 3, "iv" to 4)
        val SEASON_MARKERS = listOf(
            Regex("\\bseason (\\d+)\\b"),
            Regex("\\b(\\d+)(?:st|nd|rd|th) season\\b"),
            Regex("第 ?(\\d+) ?期"),
            Regex(" (ii|iii|iv)$"),
            Regex("(?<=\\p{L}) ([1-9])$"),
        )
        val TRAILING_YEAR = Regex(" (19|20)\\d\\d$")

        /** Lower case, accents dropped, anything but letters and digits a single space. */
        fun normalise(title: String): String =
            Normalizer.normalize(title, Normalizer.Form.NFKD).replace(Regex("\\p{M}+"), "").lowercase()
                .replace("&", " and ").replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

        /** The season a normalised title names, and the title without that marker. */
        fun seasonOf(title: String): Pair<Int, String>? = SEASON_MARKERS.firstNotNullOfOrNull { marker ->
            marker.find(title)?.let { found ->
                val value = found.groupValues[1]
                val number = ROMAN[value] ?: value.toIntOrNull() ?: return@let null
                number to title.removeRange(found.range).replace(Regex(" +"), " ").trim()
            }
        }

        /** A title without its season marker or a trailing year, for comparing series names. */
        fun baseTitle(title: String): String {
            val normal = normalise(title)
            return (seasonOf(normal)?.second ?: normal).replace(TRAILING_YEAR, "")
        }

        /** Dice coefficient of the letter pairs, spaces left out: 1.0 for the same text. */
        fun similarity(a: String, b: String): Double {
            if (a.isEmpty() || b.isEmpty()) return 0.0
            if (a == b) return 1.0
            val x = a.replace(" ", "").windowed(2)
            val y = b.replace(" ", "").windowed(2)
            if (x.isEmpty() || y.isEmpty()) return 0.0
            val left = y.groupingBy { it }.eachCount().toMutableMap()
            val shared = x.count { pair -> (left[pair] ?: 0).let { n -> if (n > 0) left[pair] = n - 1; n > 0 } }
            return 2.0 * shared / (x.size + y.size)
        }
    }
}
