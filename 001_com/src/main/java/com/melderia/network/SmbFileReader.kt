package com.melderia.network

import com.hierynomus.smbj.share.File

/** Bridge SMBJ's offset-based read onto the [RemoteReader] contract. */
internal class SmbFileReader(private val file: File) : RemoteReader {
    override fun read(offset: Long, buffer: ByteArray, length: Int): Int {
        val n = file.read(buffer, offset, 0, length)
        // Negative counts become 0, which callers read as end of file; read errors reach the caller.
        return if (n <= 0) 0 else n
    }

    override fun cancel() {
        // Closing the file is how a blocked read is released; a failing close is ignored.
        runCatching { file.close() }
    }
}
