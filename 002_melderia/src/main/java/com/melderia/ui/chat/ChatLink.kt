package com.melderia.ui.chat

/** A link found inside a chat line, as character offsets into the message text. */
internal data class ChatLink(val start: Int, val end: Int, val openUrl: String)
