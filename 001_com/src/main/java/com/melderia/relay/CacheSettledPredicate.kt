/*
 * A transfer's cache counts as settled once it is complete or has been deleted.
 */
package com.melderia.relay

internal suspend fun cacheSettled(
    t: RelayTransfer,
    version: Long,
): Boolean {
    return t.cache.complete || t.cache.isDeleted
}
