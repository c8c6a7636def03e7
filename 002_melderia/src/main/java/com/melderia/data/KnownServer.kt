package com.melderia.data

import kotlinx.serialization.Serializable

/** A Syncplay server the user has used, kept in [AppSettings.knownServers] under "host:port". */
@Serializable
data class KnownServer(
    val host: String,
    val port: Int,
    val useTls: Boolean = false,
    val name: String = "",
)
