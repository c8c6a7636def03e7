package com.melderia.ui.mobile

/** On the desktop, picture-in-picture is a window of its own beside the main one. */
internal const val pictureInPictureWindow = true
