/*
 * Holds one anime entry decoded from MyAnimeList JSON, mapping snake_case keys through SerialName,
 * and derives a year, page URL, series flag and title list from the raw fields.
 */
package com.melderia.media.mal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title lack defaults, so JSON missing any other field still decodes.
 */
@Serializable
data class MalAnime(
    val id: Int,
    val title: String,
    @SerialName("main_picture") val mainPicture: MalPicture? = null,
    @SerialName("alternative_titles") val alternativeTitles: MalAlternativeTitles? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("media_type") val mediaType: String? = null,
    @SerialName("num_episodes") val numEpisodes: Int = 0,
    val status: String? = null,
    val mean: Double? = null,
    @SerialName("related_anime") val relatedAnime: List<MalRelated> = emptyList(),
    @SerialName("my_list_status") val myListStatus: MalListStatus? = null,
) {
    /**
     * Reads the first four characters, so "2019-04-06" gives 2019; a missing date or non-numeric
     * prefix gives null.
     */
    val year: Int? get() = startDate?.take(4)?.toIntOrNull()
    val url: String get() = "https://myanimelist.net/anime/$id"
    /**
     * A null or any other media type yields false.
     */
    val isSeries: Boolean get() = mediaType == "tv" || mediaType == "ona"
    /** Lista del título principal y sus nombres alternativos (en, ja y sinónimos). */
    val titles: List<String>
        get() = listOfNotNull(title, alternativeTitles?.en, alternativeTitles?.ja) +
            (alternativeTitles?.synonyms ?: emptyList())
}
