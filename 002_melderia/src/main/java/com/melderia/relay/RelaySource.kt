package com.melderia.relay

import com.melderia.syncplay.YarmiplaySession

/** A relay source: the session and the id of the file it serves. */
data class RelaySource(val session: YarmiplaySession, val fileId: String)
