/*
 * Loads the bundled logo PNG, keeps it as a painter once per call site, and draws it at the
 * requested size.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Dp
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/** The app's logo, read from the resource `melderia_logo.png`. */
internal fun appLogoImage(): BufferedImage =
    AppLogoResource::class.java.getResourceAsStream("/melderia_logo.png")!!.use { ImageIO.read(it) }

/**
 * Used only as the class anchor for getResourceAsStream; the leading slash makes the PNG path
 * start at the classpath root.
 */
private object AppLogoResource

/**
 * remember keeps one painter per call site, so the PNG is read and decoded on first composition
 * rather than on every recomposition.
 */
@Composable
fun appLogoPainter(): Painter = remember { BitmapPainter(appLogoImage().toComposeImageBitmap()) }

/** The logo at [size]. */
@Composable
fun AppMark(size: Dp) {
    Image(appLogoPainter(), contentDescription = "MeldeRia", modifier = Modifier.size(size))
}
