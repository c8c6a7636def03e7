/*
 * Holds one timestamp match: its half-open character range and total seconds.
 */
package com.melderia.ui.chat

internal data class ChatTimestamp(
    val start: Int,
    val end: Int,
    val seconds: Int,
)
