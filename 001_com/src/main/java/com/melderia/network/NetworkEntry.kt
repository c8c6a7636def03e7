package com.melderia.network

/** A single directory listing entry, in a protocol-agnostic form. */
data class NetworkEntry(val name: String, val directory: Boolean, val size: Long)
