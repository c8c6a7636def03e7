/*
 * Renders one row of a lazy list of subtitle search results and connects its tap to a download
 * handler. The list calls invoke with each index. The row reads the shared downloadingId and error
 * state holders, and the click handler receives the same holders. A non-null downloadingId
 * disables taps on every row, and only the row whose id matches it shows a spinner.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.melderia.media.subtitles.SubtitleSearchResult
import com.melderia.tracking.OnlineSubtitlesService
import com.melderia.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope

/**
 * Row content for one entry of the online subtitles search result list.
 * Clicking an entry starts its download unless another download is running.
 */
class OnlineSubtitlesItemContent(
    private val items: List<SubtitleSearchResult>,
    private val scope: CoroutineScope,
    private val subs: OnlineSubtitlesService,
    private val onAttached: () -> Unit,
    private val downloadingId: MutableState<String?>,
    private val error: MutableState<String?>
) {

    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val r = items[index]
        // Reading downloadingId.value during composition makes this row recompose whenever the
        // downloading id changes.
        val busy = downloadingId.value == r.id
        // The handler is rebuilt only when the result, scope, service or callback changes. The two
        // state holders are not keys because this instance always passes the same objects.
        val onClick = remember(r, scope, subs, onAttached) {
            OnlineSubtitlesClick(
                r,
                scope,
                downloadingId,
                error,
                subs,
                onAttached
            )
        }
        // Clipping before background and clickable rounds both the fill and the touch ripple.
        // While any download runs, every row ignores taps, including the busy one.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(AppColors.surfaceHigh)
                .clickable(
                    enabled = downloadingId.value == null,
                    onClick = onClick
                )
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A weight of 1 gives the text all the width left over after the 18 dp spinner.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    r.releaseName,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // For example, an exact match in "en" with 1200 downloads and no HI flag gives
                // "Exact match · the provider label · EN · 1200 dl". When downloads is 0 or less,
                // the count is omitted.
                val tags = buildList {
                    if (r.exactHashMatch) add("Exact match")
                    add(r.provider.label)
                    add(r.language.uppercase())
                    if (r.hearingImpaired) add("HI")
                    if (r.downloads > 0) add("${r.downloads} dl")
                }
                // Exact hash matches are drawn in the accent colour, and all other results in the
                // dim text colour.
                Text(
                    tags.joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (r.exactHashMatch) AppColors.accent else AppColors.textDim
                )
            }
            if (busy) {
                CircularProgressIndicator(Modifier.size(18.dp))
            }
        }
    }
}
