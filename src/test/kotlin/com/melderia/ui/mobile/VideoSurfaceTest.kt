/*
 * Renders VideoSurface into an off-screen 160x120 Compose scene while mpv holds a paused clip. It
 * polls the rendered image until it shows at least eight distinct opaque colours, or until 15 s
 * have passed.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.use
import com.melderia.player.MpvPlayer
import com.melderia.player.MpvPlayerTest
import org.jetbrains.skia.Bitmap
import kotlin.test.Test
import kotlin.test.assertTrue

class VideoSurfaceTest {
    @Test
    fun drawsTheRenderedPictureIntoTheScene(): Unit = MpvPlayer(mapOf("ao" to "null", "hwdec" to "no")).use { p ->
        p.load(MpvPlayerTest.clip, paused = true)
        ImageComposeScene(160, 120).use { scene ->
            scene.setContent { VideoSurface(p, Modifier.fillMaxSize()) }
            val deadline = System.currentTimeMillis() + 15_000
            var colours = emptySet<Int>()
            // testsrc's colour bars, opaque, once a frame has come through.
            while (colours.size < 8 && System.currentTimeMillis() < deadline) {
                val shot = Bitmap.makeFromImage(scene.render(System.nanoTime()))
                // This samples 16 pixels along row 60, one every 10 px across the 160 px width.
                colours = (0 until 160 step 10).map { shot.getColor(it, 60) }.toSet()
                Thread.sleep(20)
            }
            // `ushr 24` takes the alpha byte, which must be 0xFF for every sampled colour.
            assertTrue(colours.size >= 8 && colours.all { it ushr 24 == 0xFF }, "colours on screen: $colours")
        }
    }
}
