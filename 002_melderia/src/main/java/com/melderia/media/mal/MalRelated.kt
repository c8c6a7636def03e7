package com.melderia.media.mal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One related-anime edge plus its relation label. */
@Serializable
data class MalRelated(
    val node: MalAnime,
    @SerialName("relation_type") val relationType: String = "",
)
