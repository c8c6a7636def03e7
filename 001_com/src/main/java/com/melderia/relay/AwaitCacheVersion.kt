/*
 * Suspends until the transfer's cache version flow emits a settled value, then returns that
 * version.
 */
package com.melderia.relay

import kotlinx.coroutines.flow.first

internal suspend fun awaitCacheVersion(t: RelayTransfer): Long {
    return t.cache.version.first { cacheSettled(t, it) }
}
