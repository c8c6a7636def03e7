package com.melderia.sync

import com.melderia.player.PlaybackState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class WasPausedCollector(private val wasPaused: Ref.BooleanRef, private val controller: PlaylistController) : FlowCollector<PlaybackState> {

    override suspend fun emit(value: PlaybackState) {
        val justPaused = value.paused && !wasPaused.element
        wasPaused.element = value.paused
        // Nothing is saved while a preload is pending.
        if (controller.pending != null) return
        // Progress is only kept once a file is loaded.
        if (!value.fileLoaded) return
        // Growing (still arriving) files get no saved position.
        val name = controller._nowPlaying.value?.takeUnless { it.growing }?.fileName
        if (name != null && value.position > 1.0) controller.saveSeekPosition(name, value.position, justPaused)
    }
}
