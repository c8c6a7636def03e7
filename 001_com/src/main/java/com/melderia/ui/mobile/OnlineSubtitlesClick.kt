package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

import com.melderia.media.subtitles.SubtitleSearchResult
import com.melderia.tracking.OnlineSubtitlesService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Downloads [result] and attaches it to the playing file. [downloadingId] holds its id while the
 * download runs; a failure's message goes to [error].
 */
internal class OnlineSubtitlesClick(
    private val result: SubtitleSearchResult,
    private val scope: CoroutineScope,
    private val downloadingId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val subs: OnlineSubtitlesService,
    private val onAttached: () -> Unit
) : () -> Unit {
    override fun invoke() {
        downloadingId.value = result.id
        error.value = null
        scope.launch {
            runCatching { subs.downloadAndAttach(result) }
                .onSuccess { downloadingId.value = null; onAttached() }
                .onFailure { downloadingId.value = null; error.value = it.message ?: "Download failed" }
        }
    }
}
