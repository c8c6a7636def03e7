package com.melderia.data

/** The Syncplay server, name and room to connect with. Port 8999 is Syncplay's default. */
data class SyncplayProfile(
    val host: String = "",
    val port: Int = 8999,
    val username: String = "",
    val room: String = "",
    val password: String = "",
    val useTls: Boolean = false,
)
