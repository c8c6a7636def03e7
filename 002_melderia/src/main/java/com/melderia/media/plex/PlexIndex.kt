/*
 * Deserializable entry whose id stays null when the JSON leaves it out.
 */
package com.melderia.media.plex

import kotlinx.serialization.Serializable

@Serializable
internal data class PlexIndex(
    val id: String? = null,
)
