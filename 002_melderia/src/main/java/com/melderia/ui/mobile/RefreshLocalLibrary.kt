package com.melderia.ui.mobile

import com.melderia.AppContainer
import kotlinx.coroutines.CoroutineScope

/** A coroutine body that refreshes the container's local library. */
class RefreshLocalLibrary(private val container: AppContainer) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; the refresh suspends within the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        container.local.refresh()
    }
}
