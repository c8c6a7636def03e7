package com.melderia.tracking

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URLDecoder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * One-shot loopback HTTP listener for the MyAnimeList OAuth return.
 *
 * [await] binds a separate listener on each loopback address (127.0.0.1 and ::1)
 * on the same port. A host that can't be bound is skipped; the sign-in only fails
 * when none of them can be bound. The first callback to arrive supplies the code
 * and the other listeners are stopped.
 *
 * Every arriving request's `state` is validated against the expected one: a
 * mismatched request is rejected and the listener keeps waiting, so a stray
 * request can't consume the one-shot result.
 */
class MalCallbackServer(private val port: Int = 47821) {

    /**
     * Wait for the MAL redirect whose query `state` equals [state]. Throws
     * [kotlinx.coroutines.TimeoutCancellationException] when nothing arrives within
     * [timeoutMs], or [IOException] when no listener could be bound or the sign-in
     * was cancelled at the provider.
     */
    suspend fun await(state: String, timeoutMs: Long = 300_000L): String =
        withTimeout(timeoutMs) {
            // Bind a listener on every loopback address; a host the OS can't bind
            // is skipped, not fatal — the rest still carry the sign-in.
            val sockets = listOf("127.0.0.1", "::1").mapNotNull { host ->
                runCatching { ServerSocket(port, 8, InetAddress.getByName(host)).also { it.soTimeout = 500 } }
                    .getOrNull()
            }
            // Failing here, before any listener is launched, is the only case where binding ends
            // the sign-in; a single bound host is enough to continue.
            if (sockets.isEmpty()) throw IOException("Port $port is in use; close the other app that uses it and try again")

            // Shared by every accept loop. Only the first complete or completeExceptionally takes
            // effect, so the fastest host decides the result.
            val received = CompletableDeferred<String>()
            try {
                // The loops are children of this scope, so it cannot return until they end, and a
                // failure in `received` cancels them too.
                coroutineScope {
                    // One accept loop per host; the first completed `received`
                    // wins and the other loops are cancelled.
                    val acceptors = sockets.map { server -> launch(Dispatchers.IO) { listen(server, state, received) } }
                    // Rethrows the IOException when the provider reports an error.
                    val code = received.await() // the first callback on any host supplies the code
                    // Needed because the loops only stop on their own after their next accept
                    // timeout; without this the scope would wait for them.
                    acceptors.forEach { it.cancel() }
                    code
                }
            } finally {
                // Also runs on timeout or error, so the port is freed and any accept still blocked
                // fails with IOException and its loop ends.
                sockets.forEach { runCatching { it.close() } }
            }
        }

    /**
     * Accept loop on one listening socket until a code is delivered ([received] completes),
     * the sign-in is cancelled at the provider ([received] completes exceptionally) or the
     * socket is closed. Several run concurrently, one per loopback host. Each accepted
     * request is answered immediately; the loop then re-checks [received].
     */
    private suspend fun listen(server: ServerSocket, state: String, received: CompletableDeferred<String>) =
        coroutineScope {
            // With the 500 ms accept timeout, cancellation and completion are checked about twice
            // a second.
            while (isActive && !received.isCompleted) {
                val socket = try {
                    server.accept()
                } catch (timeout: SocketTimeoutException) {
                    continue // no connection yet — re-check cancellation and wait again
                } catch (closed: IOException) {
                    return@coroutineScope // server socket closed
                }
                socket.use { client ->
                    client.soTimeout = 5_000
                    // An unreadable or empty request gives an empty line, hence an empty target
                    // and a 404.
                    val requestLine = runCatching {
                        client.getInputStream().bufferedReader(Charsets.UTF_8).readLine()
                    }.getOrNull().orEmpty()
                    // "GET /mal-callback?code=ab&state=xy HTTP/1.1" gives
                    // "/mal-callback?code=ab&state=xy".
                    val target = requestLine.split(' ').getOrNull(1).orEmpty() // "GET <target> HTTP/1.1"
                    val params = parseQuery(target.substringAfter('?', ""))

                    // Order matters: state is checked before error, so a request without the
                    // matching state can never cancel the sign-in.
                    val (status, body) = when {
                        !target.startsWith("/mal-callback") ->
                            404 to page("Not found")
                        params["state"] != state ->
                            400 to page("This sign-in link is out of date. Start signing in again in MeldeRia.")
                        params["error"] != null -> {
                            received.completeExceptionally(IOException("MyAnimeList sign-in was cancelled (${params["error"]})"))
                            200 to page("Sign-in cancelled. You can close this tab.")
                        }
                        params["code"].isNullOrEmpty() ->
                            400 to page("MyAnimeList didn't send a sign-in code. Try again.")
                        else -> {
                            received.complete(params.getValue("code"))
                            200 to page("Signed in to MyAnimeList. You can close this tab and go back to MeldeRia.")
                        }
                    }

                    // Content-Length must count UTF-8 bytes, not characters.
                    val bytes = body.toByteArray(Charsets.UTF_8)
                    val headers = "HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\n" +
                        "Content-Type: text/html; charset=utf-8\r\n" +
                        "Content-Length: ${bytes.size}\r\n" +
                        "Cache-Control: no-store\r\n" +
                        "Connection: close\r\n\r\n"
                    // A browser that has already gone away does not change the result.
                    runCatching {
                        client.getOutputStream().apply {
                            write(headers.toByteArray(Charsets.UTF_8))
                            write(bytes)
                            flush()
                        }
                    }
                }
            }
        }

    /** A tiny self-contained page shown in the browser after the redirect. */
    private fun page(message: String): String =
        "<!doctype html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<title>MeldeRia</title></head>" +
            "<body style=\"font-family:sans-serif;padding:2em;background:#111;color:#eee\">" +
            "<p>${message.replace("<", "&lt;")}</p></body></html>"

    companion object {
        /**
         * Parse a `k=v&k=v` query string, URL-decoding keys and values with `URLDecoder`
         * (which turns `+` into a space). Used to read the MAL redirect's `code`/`state`.
         */
        fun parseQuery(query: String): Map<String, String> = query.split('&').filter { it.isNotEmpty() }
            .associate { pair ->
                val key = pair.substringBefore('=')
                // "a" gives the value "", and "a=b=c" gives key "a" and value "b=c". For a
                // repeated key, the last value wins.
                val value = pair.substringAfter('=', "")
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
    }
}
