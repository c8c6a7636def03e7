package com.melderia.syncplay

import java.net.URLDecoder
import java.security.SecureRandom

/** Syncplay's rules for telling whether two file names mean the same file. */
object Filenames {
    private val STRIP = Regex("[-~_.\\[\\](): ]")

    fun isUrl(name: String): Boolean = "://" in name

    /** Same after URL-decoding and dropping separators; a URL against a plain name compares its last path part. */
    fun same(a: String, b: String): Boolean {
        val lastPart = isUrl(a) != isUrl(b)
        return strip(a, lastPart) == strip(b, lastPart)
    }

    private fun strip(name: String, lastPart: Boolean): String {
        var s = decode(name)
        if (lastPart) s = decode(s.substringAfterLast('/'))
        return s.replace(STRIP, "")
    }

    private fun decode(s: String): String =
        runCatching { URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8) }.getOrDefault(s)
}

/** Managed rooms are named "+name:HASH"; their operators know the room password ("AB-123-456"). */
object ManagedRooms {
    private val NAME = Regex("^\\+(.*):(\\w{12})$")

    fun isManaged(room: String): Boolean = NAME.matches(room)

    /** The name people gave the room, without the "+" and the hash. */
    fun label(room: String): String = NAME.matchEntire(room)?.groupValues?.get(1) ?: room

    fun newPassword(random: SecureRandom = SecureRandom()): String {
        val letters = (1..2).map { 'A' + random.nextInt(26) }.joinToString("")
        return "%s-%03d-%03d".format(letters, random.nextInt(1000), random.nextInt(1000))
    }
}

/** A server found on the local network; [tls] is set when it offers TLS under a certificate name. */
data class LanServer(val address: String, val port: Int, val tls: ServerTls? = null)

data class ServerTls(val name: String)

object ServerTlsFormat {
    /** The host as it goes before ":port": IPv6 addresses in brackets. */
    fun urlHost(address: String): String =
        if (':' in address && !address.startsWith("[")) "[$address]" else address
}
