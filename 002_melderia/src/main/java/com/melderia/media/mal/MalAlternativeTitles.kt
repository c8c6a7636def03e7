/*
 * Holds a list of synonyms plus two optional strings, serializable with kotlinx.serialization.
 */
package com.melderia.media.mal

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is missing.
 */
@Serializable
data class MalAlternativeTitles(
    val synonyms: List<String> = emptyList(),
    val en: String? = null,
    val ja: String? = null,
)
