package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Hides the controls overlay once [controlsHideMillis] has passed. */
internal fun hideControlsAfterDelay(controlsState: MutableState<Boolean>): suspend (Long) -> Unit = {
    delay(controlsHideMillis)
    controlsState.value = false
}
