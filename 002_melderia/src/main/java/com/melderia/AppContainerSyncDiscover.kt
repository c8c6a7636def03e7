/*
 * Looks for Syncplay servers by giving discoverSyncplayServers a one-port set.
 */
package com.melderia

import com.melderia.sync.discoverSyncplayServers
import com.melderia.syncplay.LanServer

suspend fun AppContainer.discoverSyncplayOnPort(port: Int): List<LanServer> =
    discoverSyncplayServers(setOf(port))
