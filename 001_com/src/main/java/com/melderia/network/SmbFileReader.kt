package com.melderia.network

import com.hierynomus.smbj.share.File

/** Bridge SMBJ's offset-based read onto the [RemoteReader] contract. */
internal class SmbFileReader(private val file: File) : RemoteReader {
    override fun read(offset: Long, buffer: ByteArray, length: Int): Int = try {
        val n = file.read(buffer, offset, 0, length)
        // Negative counts and any exception both become 0, which callers read as end of file.
        if (n <= 0) 0 else n
    } catch (e: Exception) {
        0
    }

    override fun cancel() {
        // Closing the file is how a blocked read is released; a failing close is ignored.
        runCatching { file.close() }
    }
}
