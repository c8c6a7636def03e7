package com.melderia

import com.melderia.player.SubtitleStyleOverride
import com.melderia.player.Track

/**
 * Holds no state, so one instance can serve every combined emission.
 */
internal class SubtitleTrackListener {
    // The values are ignored; each combined emission only signals that placement must be re-synced.
    suspend operator fun invoke(tracks: List<Track>, style: SubtitleStyleOverride) {
    }
}
