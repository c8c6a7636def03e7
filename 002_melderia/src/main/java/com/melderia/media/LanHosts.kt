package com.melderia.media

import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Remembers which LAN address and port answered for a host name and hands
 * that address to components that build their own connections: OkHttp
 * (via [lookup]) and players (via [direct], which rewrites the URL to the
 * answering address).
 */
object LanHosts {

    /** How long an address is trusted before it is probed again. */
    private const val RECHECK_MS = 30_000L
    /**
     * Keys are always lowercased host names, so lookups are case-insensitive.
     */
    private val hints = ConcurrentHashMap<String, Hint>()

    /**
     * Reachability check used by [lookup]; when null, a plain TCP connect
     * ([answers]) is used.
     */
    @Volatile
    var probe: ((address: String, port: Int) -> Boolean)? = null

    /** Register [address]:[port] as the hint for [name]; blanks and IP-literal names are ignored. */
    fun add(name: String, address: String, port: Int) {
        if (name.isBlank() || address.isBlank() || isIpLiteral(name)) return
        val key = name.lowercase()
        val current = hints[key]
        // Re-adding the same address and port keeps the existing Hint, so its probe result and
        // check time are not reset.
        if (current != null && current.address == address && current.port == port) return
        hints[key] = Hint(address, port)
    }

    /**
     * The hinted address for [url]'s host, if any, whether or not it has
     * answered a probe.
     */
    fun hintFor(url: String): String? {
        val host = url.toHttpUrlOrNull()?.host ?: return null
        return hints[host.lowercase()]?.address
    }

    /** Forget every hint. */
    fun clear() {
        hints.clear()
    }

    /**
     * DNS resolution for OkHttp: the hinted address while it answers. The
     * hint is re-probed when its last check is older than [RECHECK_MS].
     */
    fun lookup(name: String): List<InetAddress>? {
        val hint = hints[name.lowercase()] ?: return null
        val now = System.currentTimeMillis()
        // A new Hint has checkedAt 0, so its first lookup always probes; the probe blocks the
        // calling thread, up to 800 ms with the default check.
        if (now - hint.checkedAt > RECHECK_MS) {
            val check = probe ?: ::answers
            hint.answers = check(hint.address, hint.port)
            hint.checkedAt = now
        }
        // A failed hint returns null and is not probed again until 30 s have passed.
        return if (hint.answers) listOf(InetAddress.getByName(hint.address)) else null
    }

    /**
     * URL for handing to a player without per-request DNS: the answering
     * address substituted for the name. Returns [url] unchanged when the
     * host has no answering hint.
     */
    fun direct(url: String): String {
        val http = url.toHttpUrlOrNull() ?: return url
        // No probe here: the last recorded result is used, even if it is older than RECHECK_MS.
        val hint = hints[http.host.lowercase()]?.takeIf { it.answers } ?: return url
        return http.newBuilder().host(hint.address).build().toString()
    }

    /**
     * For an HTTPS URL whose host is an IP literal: reads the first usable DNS
     * SAN of the server certificate, remembers it as a hint for that address and
     * port, and returns the URL with that name as host. Returns [url] unchanged
     * when the URL can't be parsed, isn't HTTPS on an IP literal, or no usable
     * name is found.
     */
    suspend fun byCertificateName(url: String): String? {
        val http = url.toHttpUrlOrNull() ?: return url
        if (!http.isHttps || !isIpLiteral(http.host)) return url
        val sanName = certificateName(http.host, http.port) ?: return url
        add(sanName, http.host, http.port)
        // The TLS handshake just reached this address, so it is marked as answering and lookup
        // skips probing for the next 30 s.
        hints[sanName.lowercase()]?.let { it.answers = true; it.checkedAt = System.currentTimeMillis() }
        // HttpUrl renders an empty path as "/"; drop it again when the
        // original URL had no trailing '/'.
        val direct = http.newBuilder().host(sanName).build().toString()
        return if (url.endsWith('/')) direct else direct.trimEnd('/')
    }

    /**
     * First `dNSName` SubjectAlt Name of [address]:[port]'s certificate, or null
     * when no TLS session can be established or the cert carries no usable name.
     */
    suspend fun certificateName(address: String, port: Int, timeoutMs: Int = 3000): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                Socket().use { plain ->
                    plain.connect(InetSocketAddress(address, port), timeoutMs)
                    // Without a read timeout, a server that accepts but never replies would stall
                    // the handshake indefinitely.
                    plain.soTimeout = timeoutMs
                    val tls = SSLSocketFactory.getDefault() as SSLSocketFactory
                    (tls.createSocket(plain, address, port, true) as SSLSocket).use { s ->
                        s.useClientMode = true
                        s.startHandshake()
                        (s.session.peerCertificates.firstOrNull() as? X509Certificate)?.let { dnsName(it) }
                    }
                }
            }.getOrNull()
        }

    /**
     * Wildcard and IP-form names are skipped because they can't serve as a hint name; add ignores
     * IP-literal names.
     */
    internal fun dnsName(cert: X509Certificate): String? =
        cert.subjectAlternativeNames.orEmpty()
            .filter { it.getOrNull(0) == 2 }                 // GeneralName tag 2 = dNSName
            .mapNotNull { it.getOrNull(1) as? String }
            .firstOrNull { it.isNotBlank() && !it.startsWith("*") && !isIpLiteral(it) }

    private fun answers(address: String, port: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(address, port), PROBE_TIMEOUT_MS) }
        true
    }.getOrDefault(false)

    /**
     * True when [address] is a literal private/link-local LAN IP (site-local
     * and link-local addresses, plus fc00::/7 for IPv6). A host name never
     * qualifies.
     */
    fun isLocalAddress(address: String): Boolean {
        if (!isIpLiteral(address)) return false
        val local = runCatching { InetAddress.getByName(address.trim().removePrefix("[").removeSuffix("]")) }.getOrNull()
            ?: return false
        // fc00::/7 covers first bytes 0xFC and 0xFD; for example, fd12::1 gives 0xFD and 0xFE =
        // 0xFC.
        return local.isSiteLocalAddress || local.isLinkLocalAddress ||
            (local is Inet6Address && (local.address[0].toInt() and 0xFE) == 0xFC)
    }

    /**
     * True when [host] looks like a literal IPv4 or IPv6 address rather than a
     * DNS name. Text containing ':' counts as IPv6 when it consists only of
     * letters, digits, ':', '.' and '%'.
     */
    fun isIpLiteral(host: String): Boolean {
        val h = host.trim().removePrefix("[").removeSuffix("]")
        if (h.isEmpty()) return false
        // Loose test: "fe80::1%wlan0" qualifies, but so does any text such as "a:b".
        if (':' in h) return h.all { it.isLetterOrDigit() || it == ':' || it == '.' || it == '%' }
        val parts = h.split('.')
        return parts.size == 4 && parts.all { it.isNotEmpty() && it.length <= 3 && it.all(Char::isDigit) && it.toInt() <= 255 }
    }

    private class Hint(val address: String, val port: Int) {
        @Volatile var checkedAt = 0L
        @Volatile var answers = false
    }

    private const val PROBE_TIMEOUT_MS = 800
}
