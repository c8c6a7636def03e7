package com.melderia.data

import kotlinx.serialization.Serializable

/** Плейлист = имя + список ключей записей. */
@Serializable
data class SavedPlaylist(
    val id: String,
    val name: String,
    val entries: List<String>, // ключи записей
    val createdAt: Long = 0L,
)
