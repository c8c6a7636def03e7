package com.melderia.media.mal

import kotlinx.serialization.Serializable

/**
 * Bir anime için MAL eşlemesi: [malId] ve bölüm numarası kayması [offset].
 */
@Serializable
data class MalMapping(
    val malId: Int,
    val offset: Int = 0,
)
