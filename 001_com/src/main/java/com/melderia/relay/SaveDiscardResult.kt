/*
 * Discards a save target and returns either success or the thrown exception as a Result.
 */
package com.melderia.relay

internal suspend fun discardSaveTargetResult(target: SaveTarget): Result<Unit> {
    return runCatching { target.discard() }
}
