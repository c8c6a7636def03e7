package com.melderia.ui.mobile

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.MouseInfo
import java.awt.Point

/**
 * Enganches del reproductor en el escritorio: la entrada activa y las acciones
 * sobre ventana, volumen y zoom. Los valores por defecto no hacen nada hasta
 * que alguien los reemplaza.
 */
object DesktopPlayerInput {
    /**
     * This is Compose state, so readers recompose when it is replaced. Only this module can set
     * it.
     */
    var input: State<PlayerInput>? by mutableStateOf(null)
        internal set
    var toggleFullscreen: () -> Unit = {}
    var moveWindow: (Int, Int) -> Unit = { _, _ -> }
    var changeVolume: (Double) -> Unit = {}
    var volume: PlayerVolume? = null
    var announce: (String) -> Unit = {}

    var pointerFraction: Pair<Double, Double>? = null

    var zoomAt: (Double) -> Unit = {}

    /**
     * Posición del puntero en pixeles de pantalla, o null si no se puede leer.
     */
    var screenPointerForWindowDrag: () -> Point? = {
        try {
            // getPointerInfo returns null without a mouse and throws when headless. Both cases
            // yield null here.
            MouseInfo.getPointerInfo()?.location
        } catch (_: Throwable) {
            null
        }
    }
}
