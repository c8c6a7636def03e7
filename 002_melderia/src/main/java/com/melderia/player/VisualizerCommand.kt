package com.melderia.player

/** What [AudioVisualizerController] asks of mpv's `lavfi-complex`. */
sealed interface VisualizerCommand {
    /** Leave the live graph as it is. */
    data object Leave : VisualizerCommand

    /** Install [graph]; an empty graph switches the visualiser off. */
    data class Set(val graph: String) : VisualizerCommand
}
