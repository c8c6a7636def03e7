package com.melderia.ui.mobile

/** A PiP position in screen pixels + the monitor it falls on. */
data class PipScreenPointer(val x: Int, val y: Int, val monitor: PipMonitor)
