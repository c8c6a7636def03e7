package com.melderia.local

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import org.jetbrains.skia.Image

/**
 * Seek-bar preview frames of files on this device, decoded by the ffmpeg program
 * (Debian package ffmpeg): one PNG frame at the asked time, scaled to the asked width.
 */
class FfmpegSeekFrames(private val ffmpeg: String = "ffmpeg") : SeekFrames {
    override fun frame(uri: String, seconds: Double, width: Int): ImageBitmap? {
        if (!SeekFrames.canPreview(uri)) return null
        val path = if (uri.startsWith("file:")) File(URI(uri)).path else uri
        return runCatching {
            val process = ProcessBuilder(
                ffmpeg, "-v", "error", "-ss", "%.3f".format(java.util.Locale.ROOT, seconds.coerceAtLeast(0.0)),
                "-i", path, "-frames:v", "1", "-vf", "scale=${width.coerceAtLeast(2)}:-2",
                "-f", "image2pipe", "-c:v", "png", "-",
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val bytes = process.inputStream.use { it.readBytes() }
            if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly()
            bytes.takeIf { it.isNotEmpty() }?.let { Image.makeFromEncoded(it).toComposeImageBitmap() }
        }.getOrNull()
    }
}
