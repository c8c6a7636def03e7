/*
 * Holds the decoded "Index" entries, taking one object or an array; a missing key gives an empty
 * list.
 */
package com.melderia.media.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PlexIndexesContainer(
    @Serializable(with = PlexIndexListSerializer::class)
    @SerialName("Index")
    val indexes: List<PlexIndex> = emptyList(),
)
