/*
 * Suspends until a version is emitted while the cache is complete or deleted, then returns that
 * version.
 */
package com.melderia.relay

import kotlinx.coroutines.flow.first

private class VersionWait(private val t: RelayTransfer) {
    suspend operator fun invoke(): Long = t.cache.version.first(CompletionCheck(t)::invoke)
}
