/*
 * Pushes each relay file's media value into the growing state of the matching transfer.
 */
package com.melderia.relay

import com.melderia.syncplay.RelayFile
import kotlinx.coroutines.flow.FlowCollector

internal class TransferGrowingCollector(
    private val relayManager: RelayManager,
) : FlowCollector<List<RelayFile>> {
    override suspend fun emit(files: List<RelayFile>) {
        files.forEach { file ->
            val http = file.media ?: return@forEach
            // The key is the quick hash, a dash, then the size, e.g. "abc" and 1024 give
            // "abc-1024". A file with no media, an unknown key or no growing state is skipped.
            relayManager.transfers[file.quickHash + "-" + file.size]?.growing?.update(http)
        }
    }
}
