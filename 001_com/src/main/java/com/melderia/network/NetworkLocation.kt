package com.melderia.network

import kotlinx.serialization.Serializable

/** A user-configured network source ("location"). */
@Serializable
data class NetworkLocation(
    val id: String,
    val protocol: String,
    val host: String,
    val port: Int,
    val username: String = "",
    val password: String = "",
    val share: String = "",    // smb share name
    val name: String,          // user-friendly name
    val startPath: String = ""
) {
    // Leaves out the password and start path.
    override fun toString(): String = "NetworkLocation(id=$id, protocol=$protocol, host=$host, port=$port, username=$username, share=$share, name=$name)"
}
