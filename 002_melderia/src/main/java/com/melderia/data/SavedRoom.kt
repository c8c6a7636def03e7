package com.melderia.data

import kotlinx.serialization.Serializable

/**
 * Сохранённая/недавняя комната Syncplay. Ключ — host:port/room,
 * [SyncplayProfile] воссоздаётся через [toProfile].
 */
@Serializable
data class SavedRoom(
    val host: String,
    val port: Int,
    val useTls: Boolean,
    val username: String,
    val room: String,
    val password: String = "",
    val label: String = "",
    /** true = пользователь сам "сохранил"; false = просто недавнее подключение. */
    val saved: Boolean = false,
    /** Метка времени последнего использования. */
    val lastUsedMillis: Long = 0L,
    /** Авто-пропуск для этой комнаты. */
    val autoSkip: Boolean = false,
) {
    /**
     * Only the host is case-folded, so " Example.COM ", 8999, "Lobby" gives
     * "example.com:8999/Lobby", while rooms differing in case stay distinct.
     */
    val key: String get() = "${host.trim().lowercase()}:$port/$room"

    /**
     * Label, saved, lastUsedMillis and autoSkip are not carried into the profile.
     */
    fun toProfile(): SyncplayProfile = SyncplayProfile(
        host = host,
        port = port,
        username = username,
        room = room,
        password = password,
        useTls = useTls,
    )

    companion object {
        // Trims everything but the password, and leaves saved false, so the result counts as a
        // recent connection.
        fun of(profile: SyncplayProfile, now: Long): SavedRoom = SavedRoom(
            host = profile.host.trim(),
            port = profile.port,
            useTls = profile.useTls,
            username = profile.username.trim(),
            room = profile.room.trim(),
            password = profile.password,
            lastUsedMillis = now,
        )
    }
}
