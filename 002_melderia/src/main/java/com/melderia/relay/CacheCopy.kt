/*
 * Opens the save target and copies the transfer's cache into it; `use` closes the stream even if
 * the copy throws.
 */
package com.melderia.relay

internal class CacheCopy(private val target: SaveTarget, private val t: RelayTransfer) {
    operator fun invoke() = target.open().use { t.cache.copyTo(it) }
}
