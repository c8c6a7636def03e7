package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import com.melderia.AppContainer
import com.melderia.local.LocalFile

/**
 * A zero-arg onClick that, for a tapped local file: in room mode stores its uri as the picked one,
 * else plays it via the container's playlist.
 */
class PickOrPlayAction(
    private val inRoom: Boolean,
    private val file: LocalFile,
    private val container: AppContainer,
    private val picked: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // inRoom is fixed at construction, so switching modes needs a new action. In room mode
        // nothing plays; the uri is only recorded.
        if (inRoom) picked.value = file.uri else container.playlist.playLocal(file.uri, container.sync.isActive())
    }
}
