package com.melderia.player

/**
 * Owns the on-screen audio visualiser across an open session: the configured
 * profile, the bar accent, and the ordered fallback (bars → spectrum → off)
 * taken when mpv refuses a graph.
 */
class AudioVisualizerController(profile: VisualizerProfile = VisualizerProfile.STANDARD) {

    var profile: VisualizerProfile = profile
        private set

    /** rgb, the colour [AudioVisualizerGraph.bars] draws in. */
    var accent: Int = AudioVisualizerGraph.DEFAULT_ACCENT
        private set

    /** Last graph handed to mpv, so an unchanged graph is not set again. */
    private var applied: String? = null

    /** 0 = bars, 1 = spectrum, 2 = off. */
    private var mode = 0
    /**
     * Audio track the current graph reads; null whenever nothing should be drawing.
     */
    private var aid: Int? = null
    private var live = false

    /** A new file starts again from bars, so a fallback to off from the previous file does not carry over. */
    fun onNewFile(): VisualizerCommand {
        mode = 0
        aid = null
        return clear()
    }

    fun onTracks(tracks: List<Track>, canRender: Boolean): VisualizerCommand {
        val id = AudioOnly.audioId(tracks)
        if (id == null || !canRender) {
            if (id == null) mode = 0 // not audio-only: the next audio-only file starts from bars again
            aid = null
            return clear()
        }
        // Off stays off for this file.
        if (mode == 2) return clear()
        aid = id
        return install(graphFor(id))
    }

    /** Rebuilds the live graph with the new profile. */
    fun onProfile(next: VisualizerProfile): VisualizerCommand {
        if (next == profile) return VisualizerCommand.Leave
        profile = next
        val id = aid
        // Only a live graph is rebuilt; otherwise the next onTracks picks up the new profile.
        return if (live && mode != 2 && id != null) install(graphFor(id)) else VisualizerCommand.Leave
    }

    fun onColor(rgb: Int): VisualizerCommand {
        // Masking drops alpha and high bits, so 0xFF3DA5F4 equals the default 0x3DA5F4 and leaves
        // the graph alone.
        val value = rgb and 0xFFFFFF
        if (value == accent) return VisualizerCommand.Leave
        accent = value
        // Only the bars carry the accent; the spectrum ignores it.
        val id = aid
        return if (live && mode == 0 && id != null) {
            install(AudioVisualizerGraph.bars(id, accent, profile))
        } else {
            VisualizerCommand.Leave
        }
    }

    /**
     * mpv refused the graph. From bars, fall back to the spectrum once; after
     * that, give up and turn the visualiser off.
     */
    fun rejected(): VisualizerCommand {
        // Cleared first so the spectrum install below is never swallowed by the unchanged-graph
        // check.
        applied = null
        live = false
        return when (mode) {
            0 -> {
                mode = 1
                val id = aid
                if (id != null) install(AudioVisualizerGraph.spectrum(id, profile))
                else VisualizerCommand.Set("")
            }
            else -> {
                mode = 2
                aid = null
                VisualizerCommand.Set("")
            }
        }
    }

    /** Forgets the graph; returns whether one was live or applied. */
    fun disarm(): Boolean {
        val had = live || applied != null
        applied = null
        live = false
        aid = null
        return had
    }

    /** Turns the visualiser off for the rest of the file. */
    fun giveUp(): Boolean {
        mode = 2
        return disarm()
    }

    private fun graphFor(id: Int): String =
        if (mode == 0) AudioVisualizerGraph.bars(id, accent, profile)
        else AudioVisualizerGraph.spectrum(id, profile)

    private fun install(graph: String): VisualizerCommand {
        // An identical graph is skipped only while live; after a rejection or disarm it is sent
        // again.
        if (graph == applied && live) return VisualizerCommand.Leave
        applied = graph
        live = true
        return VisualizerCommand.Set(graph)
    }

    private fun clear(): VisualizerCommand {
        // Nothing drawing means nothing to clear, so repeated non-audio track updates send no
        // empty graph.
        if (!live && applied == null) return VisualizerCommand.Leave
        applied = null
        live = false
        return VisualizerCommand.Set("")
    }
}
