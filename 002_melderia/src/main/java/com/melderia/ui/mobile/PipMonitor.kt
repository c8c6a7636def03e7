package com.melderia.ui.mobile

/** A monitor for the PiP overlay: its top-left origin + size in pixels, and its horizontal/vertical scale. */
data class PipMonitor(val x: Int, val y: Int, val width: Int, val height: Int, val scaleX: Double, val scaleY: Double)
