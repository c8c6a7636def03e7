/*
 * Lists and opens remote files and publishes one open reader as a local URL.
 */
package com.melderia.network

interface NetworkBackend {
    suspend fun list(location: NetworkLocation, directory: String): List<NetworkEntry>
    suspend fun open(location: NetworkLocation, path: String): OpenedRemote
    fun publish(fileName: String, size: Long, reader: RemoteReader, release: () -> Unit = {}): String
    fun releasePublished()
}
