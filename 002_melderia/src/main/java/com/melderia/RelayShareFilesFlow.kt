/*
 * Exposes the shareFiles setting as a Boolean flow, collecting the settings flow anew for each
 * collector through RelayShareFilesCollector.
 */
package com.melderia

import com.melderia.data.AppSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RelayShareFilesFlow(
    private val source: Flow<AppSettings>,
): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(RelayShareFilesCollector(collector))
    }
}
