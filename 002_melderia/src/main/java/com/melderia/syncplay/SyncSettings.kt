package com.melderia.syncplay

/** When a pause held by the room is lifted: Syncplay's unpause rules. */
enum class UnpauseMode { IfAlreadyReady, IfOthersReady, IfMinUsersReady, Always }

/** How this client follows the room. */
data class SyncSettings(
    val rewindOnDesync: Boolean = true,
    val slowOnDesync: Boolean = true,
    val unpauseMode: UnpauseMode = UnpauseMode.IfOthersReady,
    val readyAtStart: Boolean = false,
    val sharedPlaylists: Boolean = true,
    val loopPlaylist: Boolean = false,
    val loopSingleFile: Boolean = false,
)
