/*
 * Streams an update package to a ".part" file beside the destination, hashing every chunk with
 * SHA-256 as it is written, and moves it over the destination only when the hex digest equals the
 * manifest's checksum. Progress is reported per chunk through reportByteProgress, and cancellation
 * is checked between reads. The partial file is removed whatever the outcome.
 */
package com.melderia.desktop

import com.melderia.media.SharedHttp
import com.melderia.update.Update
import com.melderia.update.UpdateFailedException
import com.melderia.update.reportByteProgress
import com.melderia.update.updateDownloadRequest
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Downloads [update]'s package to [dest] and keeps it only when its SHA-256 is the one the signed
 * manifest gives; a package without a checksum is refused. [progress] goes from 0f to 1f, or null
 * while the size is unknown.
 */
internal suspend fun downloadVerified(
    update: Update,
    dest: File,
    progress: (Float?) -> Unit,
    client: OkHttpClient = SharedHttp.base.newBuilder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build(),
): File = withContext(Dispatchers.IO) {
    // Trimmed and lowercased so it compares with the lowercase hex built below; a blank checksum
    // counts as none.
    val expected = update.sha256?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        ?: throw UpdateFailedException("validate", "the download page gives no checksum for it")
    // The destination is only ever replaced by a fully verified file; a failed or cancelled
    // download leaves it untouched.
    val part = File(dest.path + ".part")
    try {
        val digest = MessageDigest.getInstance("SHA-256")
        client.newCall(updateDownloadRequest(update.downloadUrl)).execute().use { response ->
            if (!response.isSuccessful) throw UpdateFailedException("download", "the server answered HTTP ${response.code}")
            // OkHttp gives -1 here when the server sends no length.
            val total = response.body.contentLength()
            var done = 0L
            // The last reported value goes into each reportByteProgress call and its return is
            // kept for the next.
            var percent = 0
            response.body.byteStream().use { input ->
                part.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Lets cancellation stop the download between chunks; the finally block
                        // then deletes the partial file.
                        ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        digest.update(buffer, 0, n)
                        done += n
                        percent = reportByteProgress(done, total, percent, progress)
                    }
                }
            }
        }
        // Each byte becomes two lowercase hex digits (0x0a gives "0a"), so the 32-byte digest
        // yields 64 characters.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (actual != expected) throw UpdateFailedException("validate", "its checksum isn't the one the download page gives")
        Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
        dest
    } finally {
        // After a successful move the ".part" path is already gone, so this only removes leftovers
        // of a failure.
        part.delete()
    }
}
