/*
 * Runs refreshIndex on the given source, discarding any thrown exception so the caller always
 * returns normally.
 */
package com.melderia

import com.melderia.media.jellyfin.JellyfinSource

internal suspend fun refreshJellyfinSource(newSource: JellyfinSource) {
    runCatching { newSource.refreshIndex() }
}
