package com.melderia.network

/**
 * An open remote file: how big it is, how to read it, and any sidecar subtitles
 * found next to it.
 */
class OpenedRemote(
    val size: Long,
    val reader: RemoteReader,
    val sidecars: List<NamedBytes>,
    private val release: () -> Unit = {},
) : AutoCloseable {
    // Only the supplied release runs, the default does nothing, and each close calls it again.
    override fun close() = release()
}
