package com.melderia.ui.mobile

import androidx.compose.runtime.MutableLongState

/** Binds the player's interaction state to a no-argument callback. */
internal fun touchAction3(interactionAt: MutableLongState, touch: (MutableLongState) -> Unit): () -> Unit =
    { touch(interactionAt) }
