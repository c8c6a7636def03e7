/*
 * Projects each AppSettings emission onto its shareFiles flag, forwarding repeated equal values
 * again rather than dropping them.
 */
package com.melderia

import com.melderia.data.AppSettings

import kotlinx.coroutines.flow.FlowCollector

internal class RelayShareFilesCollector(
    private val collector: FlowCollector<Boolean>,
): FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        collector.emit(value.shareFiles)
    }
}
