package com.melderia.player

/**
 * Renders one [VisualizerCommand], falling back down the ladder while the mpv
 * call itself refuses; [AudioVisualizerController.rejected] ends the ladder
 * with an empty graph instead of looping.
 *
 * Returns whether a graph is now drawing, or null to leave the live graph untouched.
 */
fun AudioVisualizerController.commit(command: VisualizerCommand, setGraph: (String) -> Boolean): Boolean? {
    var next = command
    while (true) {
        when (next) {
            VisualizerCommand.Leave -> return null
            is VisualizerCommand.Set -> {
                val graph = next.graph
                // A throwing setGraph is treated the same as a refusal.
                val accepted = runCatching { setGraph(graph) }.getOrDefault(false)
                // An empty graph switches the visualiser off; it is never passed to rejected,
                // which ends the loop.
                if (graph.isEmpty()) return false
                if (accepted) return true
                // After bars this yields the spectrum, then an empty graph, so at most three
                // graphs are tried.
                next = rejected()
            }
        }
    }
}

/**
 * Which long edge to render at, given what is known so far.
 *
 * A limit of 0 or less means "off". The result is never below 2.
 */
fun renderLongEdge(viewLong: Int, configured: Int, adaptive: Int, visualizerEdge: Int?): Int {
    // Example: view 1920, configured 1280, adaptive 0, visualiser 720 gives 720; a view of 0 gives
    // 2.
    var edge = viewLong.coerceAtLeast(2)
    if (configured > 0) edge = minOf(edge, configured)
    if (adaptive > 0) edge = minOf(edge, adaptive)
    if (visualizerEdge != null && visualizerEdge > 0) edge = minOf(edge, visualizerEdge)
    // A positive limit of 1 would otherwise win, so the floor of 2 is applied again.
    return edge.coerceAtLeast(2)
}

/**
 * Sets the audio-only presentation from [tracks]: for audio-only files the
 * visualiser flag and the non-blank title and artist, with the video fields
 * cleared; otherwise all of that is reset.
 *
 * Idempotent — putting it through again on a refresh writes the same state again.
 */
fun PlaybackState.withAudioPresentation(
    tracks: List<Track>,
    title: String?,
    artist: String?,
    visualizer: Boolean = audioVisualizer,
): PlaybackState =
    if (!AudioOnly.isAudioOnly(tracks)) copy(
        audioOnly = false,
        audioVisualizer = false,
        musicTitle = null,
        musicArtist = null,
    )
    else copy(
        videoCodec = null,
        hwdec = null,
        videoWidth = 0,
        videoHeight = 0,
        videoFps = 0.0,
        audioOnly = true,
        audioVisualizer = visualizer,
        musicTitle = title?.takeIf { it.isNotBlank() },
        musicArtist = artist?.takeIf { it.isNotBlank() },
    )
