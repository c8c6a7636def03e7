package com.melderia.relay

/** Deletes the caches of the dropped relays. */
internal class RelayCleanup(
    private val drop: Map<String, RelayTransfer>,
    private val manager: RelayManager,
) {
    operator fun invoke() {
        // Only the keys are used; the transfer values in the map are ignored.
        drop.keys.forEach(manager.cache::delete)
    }
}
