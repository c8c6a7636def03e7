/*
 * Discards a save target and drops any thrown exception, so the caller carries on.
 */
package com.melderia.relay

internal suspend fun discardSaveTarget(target: SaveTarget) {
    runCatching { target.discard() }
}
