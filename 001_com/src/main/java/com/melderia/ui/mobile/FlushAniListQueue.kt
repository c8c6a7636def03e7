/*
 * Suspends while the container's anilist client runs flushQueue, so callers need a coroutine.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal suspend fun flushAniListQueue(container: AppContainer) {
    container.anilist.flushQueue()
}
