/*
 * Bundles one poster tile's key, text, optional image URL, fallback vector icon and click handler.
 */
package com.melderia.ui.mobile

import androidx.compose.ui.graphics.vector.ImageVector

private data class PosterModel(
    val key: String, val title: String, val subtitle: String?,
    val imageUrl: String?, val placeholder: ImageVector, val onClick: () -> Unit,
)
