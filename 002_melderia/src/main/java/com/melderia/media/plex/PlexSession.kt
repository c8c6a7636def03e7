/*
 * Holds one server connection's address, name, machine id, user name and both tokens;
 * kotlinx.serialization can serialize it.
 */
package com.melderia.media.plex

import kotlinx.serialization.Serializable

@Serializable
data class PlexSession(
    val serverUrl: String,
    val serverName: String,
    val machineId: String,
    val userName: String,
    val serverToken: String,
    val accountToken: String,
)
