/*
 * Top-level response shape: a missing "MediaContainer" key gives an empty container instead of an
 * error.
 */
package com.melderia.media.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PlexIndexesBody(
    @SerialName("MediaContainer")
    val container: PlexIndexesContainer = PlexIndexesContainer(),
)
