package com.melderia.local

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Fournisseur d'images de scrubbing : l'image d'une source à un instant donné.
 */
interface SeekFrames {
    /** Extrait une image à [seconds] redimensionnée à [width] px, ou null. */
    fun frame(uri: String, seconds: Double, width: Int): ImageBitmap?

    fun release() {}

    /**
     * Plain paths count as local. Any other scheme with "://", such as http, is refused.
     */
    companion object {
        /**
         * Vrai pour les sources locales (file:, content:) ou sans schéma « :// ».
         */
        fun canPreview(url: String): Boolean =
            url.startsWith("file:") || url.startsWith("content:") || !url.contains("://")
    }
}
