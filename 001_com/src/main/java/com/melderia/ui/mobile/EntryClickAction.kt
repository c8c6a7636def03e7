/*
 * Click handler for one entry in a share listing: a directory entry opens its child path as a
 * folder, and any other entry plays a URI built from the share id and that child path.
 */
package com.melderia.ui.mobile

import com.melderia.network.NetworkEntry
import com.melderia.network.NetworkLocation
import com.melderia.network.NetworkUris

internal class ShareEntryClick(
    private val entry: NetworkEntry,
    private val onOpenFolder: (String) -> Unit,
    private val child: String,
    private val onPlay: (String) -> Unit,
    private val share: NetworkLocation
) : () -> Unit {
    override fun invoke() {
        if (entry.directory) {
            onOpenFolder(child)
        } else {
            onPlay(NetworkUris.of(share.id, child))
        }
    }
}
