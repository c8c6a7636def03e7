@file:JvmName("MediaSourceKt")

package com.melderia.media

/**
 * The [MediaSource] under [key], or null if none. A composite searches its members; a single source
 * matches only itself.
 */
fun MediaSource.server(key: String): MediaSource? =
    if (this is CompositeMediaSource) sources.firstOrNull { it.key == key } else takeIf { it.key == key }
