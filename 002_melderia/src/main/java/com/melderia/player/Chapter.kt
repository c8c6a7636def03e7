/*
 * Pairs a chapter's title, which may be null, with its time.
 */
package com.melderia.player

data class Chapter(val title: String?, val time: Double)
