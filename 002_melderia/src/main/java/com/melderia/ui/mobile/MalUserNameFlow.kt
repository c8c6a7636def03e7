package com.melderia.ui.mobile

import com.melderia.data.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** El usuario de MAL de los ajustes, o null si no hay cuenta. */
internal fun Flow<AppSettings>.malUserName(): Flow<String?> = MalUserNameFlow(this)

internal class MalUserNameFlow(
    private val upstream: Flow<AppSettings>,
) : Flow<String?> {
    // Each collect starts a new collection of upstream.
    override suspend fun collect(collector: FlowCollector<String?>) =
        upstream.collect(MalUserNameCollector(collector))
}
