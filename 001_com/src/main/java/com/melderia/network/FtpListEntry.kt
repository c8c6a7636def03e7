package com.melderia.network

/** An entry from a directory listing. */
data class FtpListEntry(val name: String, val directory: Boolean, val size: Long)
