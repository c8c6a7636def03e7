package com.melderia.media.mal

/**
 * Eşleşme sonucu. [sure] = yüksek güvenilirlik.
 * [candidates] = kesin teyit edilemeyen aday animeler.
 */
data class MalMatch(
    val anime: MalAnime,
    val episode: Int,
    val sure: Boolean,
    val candidates: List<MalAnime> = emptyList(),
)
