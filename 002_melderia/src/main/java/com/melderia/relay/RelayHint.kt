package com.melderia.relay

/** What the player shows of a relayed file: nothing, "Downloading" before it plays, or "Streaming". */
enum class RelayHint { None, Downloading, Streaming }
