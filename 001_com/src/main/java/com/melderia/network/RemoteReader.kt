package com.melderia.network

/** A random-access byte source for a remote file. */
interface RemoteReader {
    /** Read up to [length] bytes at [offset] into [buffer]; returns bytes read, 0 at EOF. */
    fun read(offset: Long, buffer: ByteArray, length: Int): Int

    /** Unblock a [read] stuck inside the transport. */
    fun cancel() {}
}
