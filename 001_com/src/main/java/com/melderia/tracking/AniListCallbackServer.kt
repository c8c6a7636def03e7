package com.melderia.tracking

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * One-shot loopback server for the AniList sign-in. AniList implicit-grant redirects
 * deliver the token in the URL *fragment* (`#access_token=...`), which a server never sees.
 * We therefore serve a tiny page that reads the fragment, strips it from the address bar via
 * `history.replaceState` and POSTs it back; we capture it and shut the port.
 *
 * Captures the first access_token fragment POSTed back.
 *
 * Loopback-only bind on port 47822 with a 180s default timeout.
 */
object AniListCallbackServer {

    /** Waits for the #fragment OAuth redirect on the loopback server; null on timeout. */
    suspend fun awaitFragment(timeoutMs: Long = 180_000): String? = withContext(Dispatchers.IO) {
        ServerSocket(47822, 4, InetAddress.getByName("127.0.0.1")).use { srv ->
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                // A soTimeout of 0 would wait forever, so the remaining time is floored at 1 ms to
                // keep the deadline binding.
                val remaining = (deadline - System.currentTimeMillis()).coerceAtLeast(1).toInt()
                // Half-second accepts let a cancelled wait close the port at once; the deadline
                // still ends the wait with null.
                srv.soTimeout = remaining.coerceAtMost(500)
                val client = try { srv.accept() } catch (_: SocketTimeoutException) { ensureActive(); continue }
                try { client.use { sock ->
                    sock.soTimeout = 5_000
                    val reader = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
                    val requestLine = reader.readLine()
                    if (requestLine != null) {
                        var contentLength = 0
                        while (true) {
                            val h = reader.readLine() ?: break
                            if (h.isEmpty()) break
                            if (h.startsWith("Content-Length:", ignoreCase = true)) {
                                // An unparseable length counts as 0, which gives an empty body and
                                // therefore no token.
                                contentLength = h.substringAfter(':').trim().toIntOrNull() ?: 0
                            }
                        }
                        val out = sock.getOutputStream()
                        // Any request other than the token POST, including the redirect GET, is
                        // answered with the page.
                        when {
                            requestLine.startsWith("POST /anilist-token") -> {
                                // The body read is capped at 8192 chars. If the stream ends early,
                                // the -1 check stops the loop.
                                val body = CharArray(contentLength.coerceIn(0, 8192))
                                var read = 0
                                while (read < body.size) {
                                    val n = reader.read(body, read, body.size - read)
                                    if (n < 0) break
                                    read += n
                                }
                                val bodyStr = String(body, 0, read)
                                // The reply goes out before returning, so the page's fetch
                                // resolves and can show its final text.
                                writeHttp(out, "200 OK", "text/plain", "ok")
                                // A POST without a token, such as a cancelled sign-in, is answered
                                // but does not end the wait.
                                if (bodyStr.contains("access_token=")) return@withContext bodyStr
                            }
                            else -> writeHttp(out, "200 OK", "text/html; charset=utf-8", CALLBACK_HTML)
                        }
                    }
                } } catch (_: IOException) { }
            }
            null
        }
    }

    private fun writeHttp(out: OutputStream, status: String, contentType: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        // Content-Length counts UTF-8 bytes rather than chars, since the page contains non-ASCII
        // characters.
        val headers = "HTTP/1.1 $status\r\nContent-Type: $contentType\r\nCache-Control: no-store\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        out.write(headers.toByteArray(Charsets.US_ASCII))
        out.write(bytes)
        out.flush()
    }

    private const val CALLBACK_HTML = """<!doctype html>
<html><head><meta charset="utf-8"><title>MeldeRia · AniList</title></head>
<body style="font-family:system-ui;background:#0E1116;color:#E6E9EF;padding:2.5em">
<h2 id="h">Finishing AniList sign-in…</h2>
<p id="p">You can close this tab once done.</p>
<script>
const h = location.hash || "";
if (history.replaceState) history.replaceState(null, "", location.pathname);
fetch("/anilist-token", { method: "POST", body: h }).then(() => {
  document.getElementById("h").textContent = h.includes("access_token=") ? "Signed in to AniList" : "Sign-in cancelled";
  document.getElementById("p").textContent = "You can close this tab and return to MeldeRia.";
}).catch(() => {
  document.getElementById("h").textContent = "Couldn't reach MeldeRia";
});
</script></body></html>"""
}
