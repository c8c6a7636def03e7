package com.melderia.sync

import java.net.ServerSocket
import java.net.Socket

/** Waits up to 15 s for [what], as the room tests do. */
internal fun await(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!what()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}

/** Debian's syncplay-server processes on free loopback ports, for the room tests. */
internal class SyncplayServers : AutoCloseable {
    private val started = ArrayList<Process>()

    /** Starts one and returns its port once it takes connections. */
    fun start(vararg extra: String, port: Int = ServerSocket(0).use { it.localPort }): Int {
        started += ProcessBuilder("syncplay-server", "--port", "$port", "--salt", "test", *extra)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val end = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "syncplay-server did not start" }
            Thread.sleep(50)
        }
        return port
    }

    /** Stops the one started last and waits for it to end. */
    fun stopLast() {
        started.removeLast().apply { destroy() }.waitFor()
    }

    override fun close() = started.forEach { it.destroy() }
}
