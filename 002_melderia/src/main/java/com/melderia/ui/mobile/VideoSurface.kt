package com.melderia.ui.mobile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import com.melderia.player.MpvPlayer
import com.melderia.player.Player
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import kotlin.math.roundToInt

/**
 * The player's picture, drawn inside the Compose window from frames mpv renders in software and
 * that are read back, so whatever is placed over it (controls, chat, skip button) stays on top.
 * Black when the player has no picture of its own.
 */
@Composable
fun VideoSurface(player: Player, modifier: Modifier = Modifier) {
    val video = (player as? MpvPlayer)?.video
    Box(modifier.background(Color.Black).clipToBounds().testTag("video_surface")) {
        if (video == null) return@Box
        val frame by video.frames.collectAsState()
        val bitmap = remember(video) { Bitmap() }
        DisposableEffect(video) { onDispose { video.setSize(0, 0) } }
        Canvas(Modifier.fillMaxSize().onSizeChanged { video.setSize(it.width, it.height) }) {
            // Reading the counter redraws the canvas on every new frame.
            if (frame < 0) return@Canvas
            val shown = video.readFrame { bytes, w, h, stride ->
                // mpv's rgb0: the fourth byte is garbage, which only RGB_888X ignores (BGRA would
                // blend it as alpha even when marked opaque).
                val info = ImageInfo(w, h, ColorType.RGB_888X, ColorAlphaType.OPAQUE)
                bitmap.installPixels(info, bytes, stride)
                IntSize(w, h)
            } ?: return@Canvas
            drawImage(
                bitmap.asComposeImageBitmap(),
                srcSize = shown,
                dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                filterQuality = FilterQuality.Low,
            )
        }
    }
}
