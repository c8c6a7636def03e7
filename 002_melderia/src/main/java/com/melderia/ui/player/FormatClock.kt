package com.melderia.ui.player

import com.melderia.ui.chat.formatChatTimestamp

/** A playback time as "m:ss" or "h:mm:ss"; negative or NaN reads "0:00". */
fun formatClock(seconds: Double): String = formatChatTimestamp(seconds)
