package com.melderia.sync

import com.melderia.syncplay.LanServer
import com.melderia.syncplay.ServerTls
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/** The ports Syncplay servers usually listen on. */
val SYNCPLAY_PORTS: Set<Int> = setOf(8999, 8995)

private const val PROBE_TIMEOUT_MS = 300
private const val PROBES_AT_ONCE = 64
private const val MAX_HOSTS = 254

/**
 * Looks for Syncplay servers on [ports] of [hosts] (by default the other addresses of this
 * machine's IPv4 subnets, at most one /24 each): a short TLS request answered with Syncplay's
 * `TLS` reply marks a server. Bounded by [PROBE_TIMEOUT_MS] per probe.
 */
suspend fun discoverSyncplayServers(ports: Set<Int>, hosts: List<InetAddress> = lanHosts()): List<LanServer> =
    withContext(Dispatchers.IO) {
        val gate = Semaphore(PROBES_AT_ONCE)
        coroutineScope {
            hosts.flatMap { h -> ports.map { p -> h to p } }
                .map { (h, p) -> async { gate.withPermit { probe(h, p) } } }
                .awaitAll().filterNotNull()
        }
    }

private fun probe(host: InetAddress, port: Int): LanServer? = runCatching {
    Socket().use { s ->
        s.connect(InetSocketAddress(host, port), PROBE_TIMEOUT_MS)
        s.soTimeout = PROBE_TIMEOUT_MS * 2
        s.getOutputStream().write("{\"TLS\": {\"startTLS\": \"send\"}}\r\n".toByteArray())
        val reply = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8)).readLine().orEmpty()
        if ("\"TLS\"" !in reply && "\"Error\"" !in reply) return null
        val address = host.hostAddress
        LanServer(address, port, if ("\"true\"" in reply) ServerTls(address) else null)
    }
}.getOrNull()

/**
 * Every other address in the /24 around each IPv4 address of this machine's up interfaces, or the
 * addresses listed in the system property `melderia.lanHosts` (comma-separated), which runs and
 * tests point at this machine.
 */
fun lanHosts(): List<InetAddress> = System.getProperty("melderia.lanHosts")
    ?.split(',')?.filter { it.isNotBlank() }?.map { InetAddress.getByName(it.trim()) }
    ?: runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.interfaceAddresses }
            .mapNotNull { a -> (a.address as? Inet4Address)?.takeIf { a.networkPrefixLength in 16..30 } }
            .flatMap { own ->
                val b = own.address
                (1..MAX_HOSTS).map { InetAddress.getByAddress(byteArrayOf(b[0], b[1], b[2], it.toByte())) }
                    .filter { it != own }
            }.distinct()
    }.getOrDefault(emptyList())
