package com.melderia.ui.mobile

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Recent seek preview frames in access order, keeping at most 40.
 */
internal class SeekFrameCache : LinkedHashMap<Long, ImageBitmap>(16, 0.75f, true) {
	/**
	 * Checked after each insert, so the 41st evicts the least recently accessed entry.
	 */
	override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ImageBitmap>?): Boolean = size > 40
}
