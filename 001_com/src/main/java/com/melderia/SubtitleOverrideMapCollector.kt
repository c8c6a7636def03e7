package com.melderia

import com.melderia.data.AppSettings
import com.melderia.player.SubtitleStyleOverride

import kotlinx.coroutines.flow.FlowCollector

/** Forwards the subtitle override of each settings value downstream. */
internal class SubtitleOverrideMapCollector(
    private val downstream: FlowCollector<SubtitleStyleOverride>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // Emits on every settings change, even when the subtitle override itself is unchanged.
        downstream.emit(value.playback.subtitleOverride)
    }
}
