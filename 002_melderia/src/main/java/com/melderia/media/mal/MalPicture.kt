/*
 * Serializable pair of optional medium and large strings, each null when missing from the input.
 */
package com.melderia.media.mal

import kotlinx.serialization.Serializable

@Serializable
data class MalPicture(
    val medium: String? = null,
    val large: String? = null,
)
