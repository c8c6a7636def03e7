package com.melderia.relay

import java.io.File
import java.io.OutputStream

/** Where a relayed file is saved: opened once the copy is whole, discarded after a cancel or a failure. */
interface SaveTarget {
    fun open(): OutputStream
    fun discard()
}

/** A file on this computer; [discard] removes what was written of it. */
class FileSaveTarget(private val file: File) : SaveTarget {
    override fun open(): OutputStream = file.outputStream()

    override fun discard() {
        file.delete()
    }
}
