@file:JvmName("OnVideoKt")

package com.melderia.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * A label drawn directly upon the video picture: rounded corners, the
 * see-through [OnVideo.background] and a little padding.
 */
fun Modifier.onVideoLabel(): Modifier =
    this
        .clip(RoundedCornerShape(6.dp))
        .background(OnVideo.background)
        .padding(horizontal = 8.dp, vertical = 2.dp)
