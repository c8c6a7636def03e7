package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.melderia.local.SeekFrames
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Shows the cached frame for [key], or, after a short pause, decodes the frame at
 * [key] × [seekStep] on the IO dispatcher, serializing decodes through the shared mutex,
 * and caches it.
 */
internal suspend fun loadSeekFrame(
	key: Long,
	seekCache: SeekFrameCache,
	seekDecode: Mutex,
	seekFrame: MutableState<ImageBitmap?>,
	source: SeekFrames,
	video: String,
	seekStep: Double,
	stillWidth: Int,
) {
	// A cache hit shows the frame at once, skipping the pause and the mutex.
	seekCache[key]?.let {
		seekFrame.value = it
		return
	}
	// Brief pause before decoding.
	delay(40)
	// A null frame returns uncached, leaving the shown frame as it was.
	val bmp = seekDecode.withLock {
		withContext(Dispatchers.IO) {
			source.frame(video, key * seekStep, stillWidth)
		}
	} ?: return
	seekCache[key] = bmp
	seekFrame.value = bmp
}
