package com.melderia.ui.mobile

/** The tabs of the room panel: room, playlist, chat, and MAL. */
internal enum class RoomPanelTab(val label: String) { ROOM("Room"), PLAYLIST("Playlist"), CHAT("Chat"), MAL("MAL") }
