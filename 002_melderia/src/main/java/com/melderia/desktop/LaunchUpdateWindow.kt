package com.melderia.desktop

import com.melderia.ui.mobile.appLogoImage
import java.awt.Image
import java.awt.image.BufferedImage

/** The window shown before the app opens when an update installs at launch; it uses the app's icon. */
object LaunchUpdateWindow {
    /** The app icon at the sizes window managers ask for. */
    fun windowIcons(): List<Image> {
        val logo: BufferedImage = appLogoImage()
        return listOf(16, 32, 48, 64).map { logo.getScaledInstance(it, it, Image.SCALE_SMOOTH) }
    }
}
