package com.melderia.sync

/** Domains whose media links the room may switch to without asking (Syncplay's defaults). */
object TrustedDomains {
    val DEFAULT: List<String> = listOf("youtube.com", "youtu.be")
}
