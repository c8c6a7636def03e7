package com.melderia.network

import com.melderia.media.ExternalSubtitle

/** A file ready to hand to the player. */
data class OpenedNetworkFile(
    val playbackUrl: String,
    val fileName: String,
    val sizeBytes: Long,
    val sidecars: List<ExternalSubtitle>,
)
