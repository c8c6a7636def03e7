package com.melderia.tracking

import com.melderia.media.mal.MalClient
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLDecoder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Loopback HTTP listener for one sign-in callback: each await binds, serves until a result arrives
 * or the timeout passes, then closes its sockets.
 */
class MalCallbackServer(private val port: Int = MalClient.CALLBACK_PORT) {

    /**
     * Returns the first `code` whose state matches [state]; a cancelled
     * sign-in / provider error completes exceptionally instead.
     */
    suspend fun await(state: String, timeoutMs: Long = 300_000L): String =
        withTimeout(timeoutMs) {
            // Bind both loopback addresses; an address that can't be bound is skipped.
            val sockets = listOf("127.0.0.1", "::1").mapNotNull { host ->
                runCatching {
                    // The 500 ms accept timeout lets the listen loop wake up and re-check
                    // cancellation and completion, since accept() itself does not react to
                    // coroutine cancellation.
                    ServerSocket(port, 8, InetAddress.getByName(host)).apply { soTimeout = 500 }
                }.getOrNull()
            }
            // Thrown only when neither address could be bound.
            if (sockets.isEmpty()) {
                throw IOException("Port $port is in use; close the other app that uses it and try again")
            }
            val result = CompletableDeferred<String>()
            try {
                coroutineScope {
                    sockets.forEach { socket ->
                        launch(Dispatchers.IO) { listen(socket, state, result) }
                    }
                    // If the deferred fails, await rethrows here and the scope cancels both
                    // listeners.
                    result.await()
                }
            } finally {
                sockets.forEach { runCatching { it.close() } }
            }
        }

    private suspend fun listen(server: ServerSocket, state: String, result: CompletableDeferred<String>) {
        coroutineScope {
            // Either listener completing the result stops both loops within one accept timeout.
            while (isActive && !result.isCompleted) {
                val client = try {
                    server.accept()
                } catch (_: SocketTimeoutException) {
                    continue
                } catch (_: IOException) {
                    // A closed or failed server socket ends only this listener; the other address
                    // keeps serving.
                    break
                }
                // A failing client must not end the loop; use always closes the connection.
                client.use { runCatching { handle(it, state, result) } }
            }
        }
    }

    private fun handle(socket: Socket, state: String, result: CompletableDeferred<String>) {
        // Clients on one socket are handled one at a time, so a silent client can block others for
        // at most 5 s per read.
        socket.soTimeout = 5_000
        val input = BufferedInputStream(socket.getInputStream())
        var badRequest = false
        val (status, body) = try {
            answer(readRequestTarget(input), state, result)
        } catch (_: BadRequest) {
            badRequest = true
            400 to page("Bad request")
        } catch (_: IllegalArgumentException) {
            // URLDecoder rejects malformed percent-escapes in the query.
            400 to page("Bad request")
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\n" +
            "Content-Type: text/html; charset=utf-8\r\nContent-Length: ${bytes.size}\r\n" +
            "Cache-Control: no-store\r\nConnection: close\r\n\r\n"
        runCatching {
            val out = socket.getOutputStream()
            out.write(head.toByteArray(Charsets.UTF_8))
            out.write(bytes)
            out.flush()
        }
        // On a rejected request, closing while unread request bytes are pending
        // risks an RST before the 400 page arrives. Send FIN, then drain the
        // remaining request bytes (bounded) so the reply is delivered cleanly.
        if (badRequest) {
            runCatching {
                socket.shutdownOutput()
                socket.soTimeout = 1_000
                drain(input)
            }
        }
    }

    private fun drain(input: java.io.InputStream) {
        val buf = ByteArray(8192)
        var remaining = 256 * 1024 // cap the drain
        while (remaining > 0) {
            val r = input.read(buf, 0, minOf(buf.size, remaining))
            if (r < 0) break
            remaining -= r
        }
    }

    /** @return (HTTP status, HTML body). A rejected request stays waiting. */
    private fun answer(
        target: String,
        state: String,
        result: CompletableDeferred<String>,
    ): Pair<Int, String> {
        if (!target.startsWith("/mal-callback")) return 404 to page("Not found")
        val query = parseQuery(target.substringAfter('?', ""))
        return when {
            // A request with a stale or missing state must not fail the sign-in.
            query["state"] != state -> 400 to
                page("This sign-in link is out of date. Start signing in again in MeldeRia.")
            // Only checked once state matches, so an unrelated request cannot cancel the sign-in.
            query["error"] != null -> {
                result.completeExceptionally(
                    IOException("MyAnimeList sign-in was cancelled (${query["error"]})"),
                )
                200 to page("Sign-in cancelled. You can close this tab.")
            }
            query["code"].isNullOrEmpty() ->
                400 to page("MyAnimeList didn't send a sign-in code. Try again.")
            else -> {
                // A deferred completes once, so the first matching callback wins and later ones
                // change nothing.
                result.complete(query["code"].orEmpty())
                200 to page("Signed in to MyAnimeList. You can close this tab and go back to MeldeRia.")
            }
        }
    }

    private fun page(message: String) =
        "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" " +
            "content=\"width=device-width,initial-scale=1\"><title>MeldeRia</title></head>" +
            "<body style=\"font-family:sans-serif;padding:2em;background:#111;color:#eee\">" +
            "<p>${message.replace("<", "&lt;")}</p></body></html>"

    private class BadRequest : Exception()

    companion object {
        private const val MAX_LINE = 8_192
        private const val MAX_HEADERS = 100

        /**
         * Reads the request line and returns its target:
         *  - the request line is capped (a newline-free flood cannot grow memory);
         *  - headers are read and discarded, at most [MAX_HEADERS] of them.
         */
        private fun readRequestTarget(input: java.io.InputStream): String {
            // An empty target fails the prefix check in answer and gets a 404.
            val requestLine = try { readLine(input) ?: return "" } catch (_: IOException) { return "" }
            try {
                var headers = 0
                while (true) {
                    val header = readLine(input) ?: break
                    if (header.isEmpty()) break
                    headers++
                    if (headers > MAX_HEADERS) throw BadRequest()
                }
            } catch (_: IOException) {
                // lenient
            }
            // "GET /mal-callback?code=x&state=y HTTP/1.1" gives "/mal-callback?code=x&state=y".
            return requestLine.split(' ').getOrNull(1).orEmpty()
        }

        /**
         * Reads one LF-terminated line of at most [MAX_LINE] bytes; a trailing CR
         * is dropped. Returns null at end of stream when nothing was read.
         */
        private fun readLine(input: java.io.InputStream): String? {
            val line = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                // At end of stream a partial line is returned as is, without dropping a trailing
                // CR.
                if (b < 0) return if (line.size() == 0) null else line.toString(Charsets.UTF_8.name())
                if (b == '\n'.code) {
                    return line.toString(Charsets.UTF_8.name()).removeSuffix("\r")
                }
                // The size is checked before writing, so a line holds at most 8192 bytes and the
                // next non-newline byte throws.
                if (line.size() >= MAX_LINE) throw BadRequest()
                line.write(b)
            }
        }

        /**
         * Later duplicates win and a pair without '=' gets an empty value: "a=1&b&a=2" gives {a=2,
         * b=""}. URLDecoder also turns '+' into a space.
         */
        fun parseQuery(query: String): Map<String, String> =
            query.split('&').filter(String::isNotEmpty).associate { pair ->
                val key = pair.substringBefore('=')
                val value = pair.substringAfter('=', "")
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
    }
}
