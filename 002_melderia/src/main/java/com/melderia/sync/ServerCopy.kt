package com.melderia.sync

/** A copy of the playing file on a media server: the server's key and the item's id there. */
data class ServerCopy(val sourceKey: String, val itemId: String)
