/*
 * Raises the room window through ClassicWindows for each non-null pending prompt; null emissions
 * do nothing.
 */
package com.melderia.ui.mobile

import com.melderia.SecurityPrompts
import kotlinx.coroutines.flow.FlowCollector

internal object PendingRoomCollector : FlowCollector<SecurityPrompts.Pending?> {
    override suspend fun emit(value: SecurityPrompts.Pending?) { if (value != null) ClassicWindows.raiseRoom() }
}
