package com.melderia.media.jellyfin

import kotlinx.serialization.Serializable

/** Session for one Jellyfin server + logged-in user. */
@Serializable
data class JellyfinSession(
    val serverUrl: String,    // e.g. "http://192.168.1.10:8096" or "https://media.example"
    val serverName: String,
    val serverId: String,
    val userId: String,
    val userName: String,
    val accessToken: String,
    /** The Syncplay host that shared this server with the room, for a session not signed in here. */
    val sharedBy: String? = null,
    /** Set once the host stopped sharing it; kept until it works again. */
    val noLongerShared: Boolean = false,
) {
    fun isShared(): Boolean = sharedBy != null
}
