/*
 * Ignores its Long input and is true once the transfer's cache is complete or deleted; VersionWait
 * uses it as a stop condition.
 */
package com.melderia.relay

internal class CompletionCheck(private val t: RelayTransfer) {
    operator fun invoke(ignored: Long) = t.cache.complete || t.cache.isDeleted
}
