/*
 * Each collect subscribes to upstream anew and routes every settings value through
 * SubtitleOverrideMapCollector, so downstream gets one subtitle override per upstream emission.
 */
package com.melderia

import com.melderia.data.AppSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps [AppSettings] → [com.melderia.player.SubtitleStyleOverride]. */
internal class SubtitleOverrideFlow(
    private val upstream: Flow<AppSettings>,
) : Flow<com.melderia.player.SubtitleStyleOverride> {
    override suspend fun collect(collector: FlowCollector<com.melderia.player.SubtitleStyleOverride>) {
        upstream.collect(SubtitleOverrideMapCollector(collector))
    }
}
