/*
 * Function object that passes the stored model and video state to classicJoin each time it is
 * invoked.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import com.melderia.ui.shared.SyncplayConnectModel

internal class ClassicAutoJoinAction(
    private val model: SyncplayConnectModel,
    private val videoState: MutableState<String>,
) : () -> Unit { override fun invoke() = classicJoin(model, videoState) }
