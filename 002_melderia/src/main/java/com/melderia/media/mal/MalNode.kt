package com.melderia.media.mal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Anime ve isteğe bağlı liste durumunu taşıyan sarmalayıcı düğüm. */
@Serializable
data class MalNode(
    val node: MalAnime,
    @SerialName("list_status") val listStatus: MalListStatus? = null,
)
