package com.melderia.player

/** Tags read from the media file itself. */
data class EmbeddedTags(val title: String?, val artist: String?, val picture: ByteArray?)
