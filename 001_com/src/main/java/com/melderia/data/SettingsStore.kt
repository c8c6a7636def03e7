package com.melderia.data

import com.melderia.media.anilist.AniListQueued
import com.melderia.media.mal.MalMapping
import com.melderia.media.mal.MalQueued
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** Default scale for the TV player. */
const val DEFAULT_TV_PLAYER_SCALE: Float = 0.85f

/**
 * The default name for a saved playlist: [today], followed by the file name of the
 * first non-blank entry (at most 48 characters) when there is one.
 *
 * [today] and [entries] are parameters so the function stays pure and testable.
 */
fun defaultSavedPlaylistName(
    entries: List<String>,
    today: String = LocalDate.now().toString(),
): String {
    // Both '/' and '\' are treated as separators, so "/mnt/usb/Show/ep01.mkv" and
    // "C:\Show\ep01.mkv" both give "ep01.mkv". Blank entries are skipped, and the name is cut to
    // 48 characters.
    val firstName =
        entries.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { it.substringAfterLast('/').substringAfterLast('\\') }
            .firstOrNull()
            ?.take(48)
    // An empty or all-blank list yields the date alone.
    return if (firstName != null) "$today · $firstName" else today
}

/** Formats a saved playlist's creation time as `yyyy-MM-dd`, or blank when unknown. */
fun formatSavedPlaylistDate(createdAt: Long): String =
    if (createdAt <= 0L) "" else runCatching {
        // A zero or negative time counts as unknown. A value outside Instant's range throws, and
        // that also falls back to blank.
        Instant.ofEpochMilli(createdAt).atZone(ZoneId.systemDefault()).toLocalDate().toString()
    }.getOrElse { "" }

// Serializers for the settings stored as JSON.
private val malMappingsSerializer: KSerializer<Map<String, MalMapping>> =
    MapSerializer(String.serializer(), MalMapping.serializer())

/**
 * These serializers turn a JSON list into the queued entries for each service.
 */
private val malQueueSerializer: KSerializer<List<MalQueued>> =
    ListSerializer(MalQueued.serializer())

private val anilistQueueSerializer: KSerializer<List<AniListQueued>> =
    ListSerializer(AniListQueued.serializer())

private val voicePeerPrefsSerializer: KSerializer<Map<String, VoicePeerPrefs>> =
    MapSerializer(String.serializer(), VoicePeerPrefs.serializer())
