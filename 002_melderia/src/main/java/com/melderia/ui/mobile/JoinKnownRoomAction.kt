/*
 * Builds a no-argument callback that joins a known room only when invoked.
 */
package com.melderia.ui.mobile

import com.melderia.data.SavedRoom
import com.melderia.ui.shared.SyncplayConnectModel

internal fun joinKnownRoomAction(
    model: SyncplayConnectModel,
    room: SavedRoom,
    onConnected: () -> Unit,
): () -> Unit = { model.knownRoomJoin(room, onConnected) }
