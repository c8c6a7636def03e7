package com.melderia.player

/**
 * What the debug panel shows: named facts about the session, the latest engine log lines
 * (oldest first, `HH:mm:ss.SSS L/tag: text`) and where the log comes from.
 */
data class PlayerDebugInfo(
    val facts: List<Pair<String, String>>,
    val log: List<String>,
    val logSource: String,
)
