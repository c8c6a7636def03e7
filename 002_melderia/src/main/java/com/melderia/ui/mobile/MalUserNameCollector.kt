/*
 * Forwards each settings value downstream as its MAL user name.
 */
package com.melderia.ui.mobile

import com.melderia.data.AppSettings
import kotlinx.coroutines.flow.FlowCollector

internal class MalUserNameCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<AppSettings> {
    /**
     * Null when there is no MAL account; repeated names are emitted again.
     */
    override suspend fun emit(value: AppSettings) =
        downstream.emit(value.mal?.userName)
}
