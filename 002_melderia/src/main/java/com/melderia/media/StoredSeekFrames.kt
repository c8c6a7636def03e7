package com.melderia.media

/**
 * A library server's stored seek-preview frames, addressable by URL. Two storage
 * models, one contract:
 * - [Jellyfin]: Trickplay sheet grids — map a timestamp to a (sheet, tile, offset)
 *   with [trickplayTile].
 * - [Plex]: one URL per timestamp.
 */
sealed interface StoredSeekFrames {
    data class Jellyfin(
        val server: String,
        val itemId: String,
        val width: Int,
        val token: String,
        val set: TrickplaySet,
    ) : StoredSeekFrames {
        /**
         * The index is the sheet number that trickplayTile returns, not a tile number.
         */
        fun sheetUrl(index: Int): String = jellyfinSheetUrl(server, itemId, width, index, token)
    }

    data class Plex(
        val server: String,
        val partId: String,
        val indexId: String,
        val token: String,
    ) : StoredSeekFrames {
        /**
         * Negative seconds map to the frame at 0 ms.
         */
        fun jpegUrl(seconds: Double): String = plexPreviewUrl(server, partId, indexId, token, seconds)
    }
}
