package com.melderia.ui.mobile

import com.melderia.local.LocalFile

/**
 * Optional rich metadata for one playlist row. Every field is independently
 * optional so the screen can render rows whose source doesn't provide it.
 *
 * [thumb] is a type-erased cover source (file path / URL / icon handle) that
 * the caller maps however its image loader needs.
 */
data class PlaylistRowMeta(
    val source: PlaylistSourceKind = PlaylistSourceKind.UNKNOWN,
    val durationSeconds: Double? = null,
    val thumb: Any? = null,
    /** The backing file for locally-saved items. */
    val localFile: LocalFile? = null,
)
