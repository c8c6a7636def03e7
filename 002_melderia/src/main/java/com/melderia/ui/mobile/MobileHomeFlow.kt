/*
 * Turns a flow of AppSettings into a flow of user names, emitting null for each settings value
 * whose mal is null.
 */
package com.melderia.ui.mobile

import com.melderia.data.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MobileHomeFlow(private val upstream: Flow<AppSettings>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { value -> collector.emit((value).mal?.userName) }
    }
}
