package com.melderia.sync

import com.melderia.media.EpisodeInfo

/** O que está sendo reproduzido para todos. */
data class NowPlaying(
    val title: String,
    val fileName: String,
    val sizeBytes: Long,
    /** Duração esperada do arquivo. */
    val durationHint: Double,
    /** URL de onde o arquivo é reproduzido. */
    val url: String,
    /** Id do item no backend, se houver. */
    val itemId: String? = null,
    /** Todas as cópias conhecidas do arquivo. */
    val copies: List<ServerCopy> = emptyList(),
    /** Quando o alvo é um episódio de série, guarda a identidade do episódio. */
    val episode: EpisodeInfo? = null,
    /** Arquivo ainda sendo escrito no servidor. */
    val growing: Boolean = false,
)
