/*
 * Discards the save target, keeping any thrown exception in a Result.
 */
package com.melderia.relay

private class SaveDiscard(private val target: SaveTarget) {
    operator fun invoke() = runCatching { target.discard() }
}
