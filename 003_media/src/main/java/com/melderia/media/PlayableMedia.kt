/*
 * Carries the URL and file details that MediaSource.playable returns for an item.
 */
package com.melderia.media

data class PlayableMedia(
    val itemId: String,
    val url: String,
    val fileName: String,
    val sizeBytes: Long,
    val durationSeconds: Double,
    val title: String,
    val sourceKey: String = "",
)
