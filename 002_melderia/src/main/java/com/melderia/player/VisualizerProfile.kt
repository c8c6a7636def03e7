package com.melderia.player

/**
 * Visualizer quality tier: output size, frame rate and window size.
 */
data class VisualizerProfile(
    val width: Int,
    val height: Int,
    val fps: Int,
    val winSize: Int,
) {
    /**
     * Larger side whatever the orientation; STANDARD gives 960, LIGHT gives 640.
     */
    val longEdge: Int get() = maxOf(width, height)

    companion object {
        val STANDARD = VisualizerProfile(960, 540, 30, 2048)
        val LIGHT = VisualizerProfile(640, 360, 24, 1024)
    }
}
