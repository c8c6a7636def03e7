/*
 * Produces one preview image for a seek position. frame first asks SeekOffers for a stored offer:
 * for Jellyfin it cuts a tile out of a cached sprite sheet, and for Plex it decodes the fetched
 * JPEG. With no offer, it runs ffmpeg, which writes a single PNG to stdout. The ffmpeg and
 * Jellyfin paths turn any exception into null.
 */
package com.melderia.local

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import com.melderia.media.StoredSeekFrames
import com.melderia.media.trickplayTile
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * Seek-bar preview frames: a media server's stored ones where [SeekOffers] knows the address
 * (a Jellyfin trickplay sheet's tile, a Plex preview JPEG), else one frame decoded by the ffmpeg
 * program (Debian package ffmpeg) at the asked time, scaled to the asked width.
 */
class FfmpegSeekFrames(private val ffmpeg: String = "ffmpeg") : SeekFrames {
    /** The last Jellyfin sheet fetched, by its address. */
    private var sheet: Pair<String, Image>? = null

    override fun frame(uri: String, seconds: Double, width: Int): ImageBitmap? {
        when (val offer = SeekOffers.of(uri)) {
            is StoredSeekFrames.Jellyfin -> return jellyfinTile(offer, seconds)
            is StoredSeekFrames.Plex -> return fetchPreview(offer.jpegUrl(seconds))?.let { Image.makeFromEncoded(it).toComposeImageBitmap() }
            null -> Unit
        }
        // Only URIs that SeekFrames.canPreview accepts, or http addresses that ffmpeg opens
        // itself, reach ffmpeg.
        if (!SeekFrames.canPreview(uri) && !uri.startsWith("http")) return null
        val path = if (uri.startsWith("file:")) File(URI(uri)).path else uri
        return runCatching {
            // Putting -ss before -i seeks the input before decoding. Locale.ROOT keeps the dot in
            // the time, so 83.5 s becomes "83.500". A scale height of -2 keeps the aspect ratio
            // with an even height.
            val process = ProcessBuilder(
                ffmpeg, "-v", "error", "-ss", "%.3f".format(java.util.Locale.ROOT, seconds.coerceAtLeast(0.0)),
                "-i", path, "-frames:v", "1", "-vf", "scale=${width.coerceAtLeast(2)}:-2",
                "-f", "image2pipe", "-c:v", "png", "-",
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // stdout is drained on another thread during the wait, so a large PNG can't fill the
            // pipe and stall ffmpeg.
            val reader = CompletableFuture.supplyAsync { process.inputStream.use { it.readBytes() } }
            if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly()
            val bytes = reader.get(10, TimeUnit.SECONDS)
            bytes.takeIf { it.isNotEmpty() }?.let { Image.makeFromEncoded(it).toComposeImageBitmap() }
        }.getOrNull()
    }

    private fun jellyfinTile(frames: StoredSeekFrames.Jellyfin, seconds: Double): ImageBitmap? = runCatching {
        val tile = trickplayTile(frames.set, seconds) ?: return null
        val url = frames.sheetUrl(tile.sheet)
        // Only the latest sheet is kept. Frames from the same sheet reuse one download, and a
        // different sheet replaces it.
        val image = sheet?.takeIf { it.first == url }?.second
            ?: Image.makeFromEncoded(fetchPreview(url) ?: return null).also { sheet = url to it }
        val surface = Surface.makeRasterN32Premul(tile.width, tile.height)
        surface.canvas.drawImageRect(image, Rect.makeXYWH(tile.x.toFloat(), tile.y.toFloat(), tile.width.toFloat(), tile.height.toFloat()),
            Rect.makeWH(tile.width.toFloat(), tile.height.toFloat()))
        surface.makeImageSnapshot().toComposeImageBitmap()
    }.getOrNull()
}
