package com.melderia.ui.mobile

/** Picture-in-Picture state for the (mobile) player: whether it is [supported], whether it is [active], and a [toggle]. */
class PictureInPicture(val supported: Boolean, val active: Boolean, val toggle: () -> Unit)
