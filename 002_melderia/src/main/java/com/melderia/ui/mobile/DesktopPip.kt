package com.melderia.ui.mobile

import androidx.compose.runtime.mutableStateOf

/**
 * El reproductor flotante del escritorio.
 *
 * Abrirlo o cerrarlo también marca [PlayerPictureInPicture.active].
 */
object DesktopPip {
    private val openState = mutableStateOf(false)

    /**
     * Write through open, not openState, so PlayerPictureInPicture.active stays in step.
     */
    var open: Boolean
        get() = openState.value
        set(value) {
            openState.value = value
            PlayerPictureInPicture.active = value
        }

    var toggle: () -> Unit = { open = !open }
}
