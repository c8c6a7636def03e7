package com.melderia.tracking.detect

import java.io.File
import java.net.URI
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * [AudioDecoder] over the ffmpeg and ffprobe programs (Debian package ffmpeg): ffprobe tells the
 * duration and the audio tracks' languages, ffmpeg writes the chosen track as 16-bit little-endian
 * mono PCM at [Fingerprinter.SAMPLE_RATE] to its output, which is read in chunks into the sink.
 * Once [decode]'s cancelled() says so, the process is destroyed.
 */
class FfmpegAudioDecoder(
    private val ffmpeg: String = "ffmpeg",
    private val ffprobe: String = "ffprobe",
) : AudioDecoder {

    override fun decode(
        uri: String,
        start: Double,
        seconds: Double,
        languages: List<String>,
        sink: (ShortArray, Int) -> Unit,
        cancelled: () -> Boolean,
    ): Double? {
        val input = inputOf(uri)
        // The first audio track in one of the languages, else the first; none gives null.
        val tags = probe(input, "-select_streams", "a", "-show_entries", "stream=index:stream_tags=language") ?: return null
        if (tags.isEmpty()) return null
        val track = tags.indexOfFirst { line -> languages.any { it.equals(line.substringAfter(',', ""), ignoreCase = true) } }
            .coerceAtLeast(0)
        val process = ProcessBuilder(
            ffmpeg, "-nostdin", "-v", "error", "-ss", seconds(start), "-t", seconds(seconds), "-i", input,
            "-map", "0:a:$track", "-ac", "1", "-ar", "${Fingerprinter.SAMPLE_RATE}", "-f", "s16le", "-",
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        try {
            val bytes = ByteArray(CHUNK_SAMPLES * 2)
            val samples = ShortArray(CHUNK_SAMPLES)
            var total = 0L
            process.inputStream.use { out ->
                while (!cancelled()) {
                    // A full chunk, or what is left at the end (an even count: whole samples).
                    val n = out.readNBytes(bytes, 0, bytes.size)
                    if (n <= 0) break
                    val count = n / 2
                    for (i in 0 until count) {
                        samples[i] = ((bytes[2 * i].toInt() and 0xff) or (bytes[2 * i + 1].toInt() shl 8)).toShort()
                    }
                    sink(samples, count)
                    total += count
                }
            }
            if (cancelled()) return start
            // No sample and a failed run: the file or its audio can't be read.
            return if (process.waitFor() != 0 && total == 0L) null else start
        } finally {
            process.destroy()
            if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly()
        }
    }

    override fun duration(uri: String): Double? =
        probe(inputOf(uri), "-show_entries", "format=duration")?.firstOrNull()?.trim()?.toDoubleOrNull()?.takeIf { it > 0 }

    /** ffprobe's values for [entries] of [input], a line per stream (comma-separated); null when it fails. */
    private fun probe(input: String, vararg entries: String): List<String>? {
        val process = ProcessBuilder(listOf(ffprobe, "-v", "error") + entries + listOf("-of", "csv=p=0", input))
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val output = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().use { it.readLines() } }
        if (!process.waitFor(PROBE_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return null
        }
        val lines = output.join()
        return lines.takeIf { process.exitValue() == 0 }
    }

    companion object {
        /** Samples handed to the sink at a time: about 0.37 s. */
        private const val CHUNK_SAMPLES = 4096
        private const val PROBE_SECONDS = 30L

        /** A `file:` URI as its path; other addresses (http) as they are. */
        private fun inputOf(uri: String): String = if (uri.startsWith("file:")) File(URI(uri)).path else uri

        private fun seconds(value: Double): String = "%.3f".format(Locale.ROOT, value.coerceAtLeast(0.0))
    }
}
