/*
 * Immutable value pairing a subtitle URL with a title and an optional language.
 */
package com.melderia.media

data class ExternalSubtitle(
    val url: String,
    val title: String,
    val language: String?,
)
