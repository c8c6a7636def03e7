package com.melderia.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.melderia.AppContainer
import com.melderia.media.EpisodeInfo
import com.melderia.media.MediaItem
import com.melderia.media.MediaItemType
import com.melderia.media.mal.MalAnime
import com.melderia.syncplay.ConnectionStatus
import com.melderia.tracking.AvailableEpisode

/** MeldeRia's privacy policy. */
const val PRIVACY_POLICY_URL = "https://app.example/privacy/"

/** The plain-language summary shown next to the MyAnimeList toggle and login. */
const val MAL_PRIVACY_NOTE =
    "MeldeRia updates your MyAnimeList list as you watch, and lets you rate shows " +
        "and change their status. You sign in on MyAnimeList's own page; MeldeRia " +
        "never sees your password. Kept on this device only: the sign-in tokens, your " +
        "user name and picture, the shows you matched, and updates waiting to be sent. " +
        "Your list updates go only to MyAnimeList, and signing out deletes all of it."

/** MyAnimeList's attribution line. */
const val MAL_ATTRIBUTION = "Data from MyAnimeList"

/**
 * The login model for the MyAnimeList sign-in step, remembered across
 * recompositions and cancelled when it leaves the composition.
 */
@Composable
fun rememberMalLoginModel(container: AppContainer): MalLoginModel {
    val scope = rememberCoroutineScope()
    val model = remember { MalLoginModel(container, scope) }
    // Keyed on the model, so the login work is cancelled once, when this composable leaves the
    // composition.
    DisposableEffect(model) { onDispose { model.cancel() } }
    return model
}

/**
 * The MAL lookup data for a media item, when there is any: episodes and
 * seasons carry their series, and a series stands for itself.
 */
fun MediaItem.malInfo(): EpisodeInfo? = when (type) {
    // The key is prefixed with sourceKey so equal series ids from different sources stay apart;
    // without a seriesId the series name stands in.
    MediaItemType.EPISODE -> seriesName?.let {
        EpisodeInfo(
            seriesName = it,
            season = parentIndexNumber,
            episode = indexNumber ?: 1,
            year = year,
            seriesKey = "$sourceKey/${seriesId ?: it}"
        )
    }
    MediaItemType.SEASON -> seriesName?.let {
        EpisodeInfo(
            seriesName = it,
            season = indexNumber,
            episode = 1,
            year = year,
            seriesKey = "$sourceKey/${seriesId ?: it}"
        )
    }
    MediaItemType.SERIES -> EpisodeInfo(
        seriesName = name,
        season = 1,
        episode = 1,
        year = year,
        seriesKey = "$sourceKey/$id"
    )
    else -> null
}

/** Sync-aware "play this episode": plays in the room when connected, here otherwise. */
fun playEpisode(container: AppContainer, episode: AvailableEpisode) {
    val connected = container.sync.room.value.status == ConnectionStatus.CONNECTED
    when {
        // A library item wins over a local file when both are set; with neither, nothing plays.
        episode.item != null ->
            if (connected) container.playlist.playInRoom(episode.item)
            else container.playlist.playHere(episode.item)
        episode.localUri != null ->
            container.playlist.playLocal(episode.localUri, connected)
    }
}

/** Adds an episode to the room playlist. */
fun addEpisodeToPlaylist(container: AppContainer, episode: AvailableEpisode) {
    when {
        episode.item != null -> container.playlist.addToRoomPlaylist(episode.item)
        episode.localUri != null -> container.playlist.addLocalToRoomPlaylist(episode.localUri)
    }
}

/**
 * The episode that directly follows the last watched one, by number.
 * Null when there isn't one.
 */
fun nextEpisode(episodes: List<AvailableEpisode>, watched: Int): AvailableEpisode? {
    // Exact number match only: with a gap (watched 3, only 5 listed) this is null; watched 0
    // yields episode 1; duplicates resolve to the first in list order.
    return episodes.firstOrNull { it.number == watched + 1 }
}

/** The title-search model; it is told whether a MyAnimeList account is set up. */
@Composable
fun rememberMalSearchModel(container: AppContainer): MalSearchModel {
    val scope = rememberCoroutineScope()
    val model = remember {
        // A lambda, not a captured value: remember keeps the first model, so the account check
        // must read current settings each time.
        MalSearchModel(container.mal, { container.settings.value.mal != null }, scope)
    }
    return model
}

/** "Plan to watch · 2 of 12 watched · 8/10", whatever MAL has for the show. */
fun MalAnime.listSummary(): String {
    val list = myListStatus ?: return "Not on your list"
    // Zero episodes gives "3 watched" with no total.
    val of = if (numEpisodes > 0) " of $numEpisodes" else ""
    // A zero score and a missing status are left out, e.g. "Watching · 3 of 12 watched".
    return listOfNotNull(
        list.statusValue?.label,
        "${list.watchedEpisodes}$of watched",
        list.score.takeIf { it > 0 }?.let { "$it/10" }
    ).joinToString(" · ")
}

/** Media type, year and episode count of the show, where known. */
fun MalAnime.details(): String = listOfNotNull(
    mediaType?.uppercase(),
    year?.toString(),
    numEpisodes.takeIf { it > 0 }?.let { "$it episodes" }
).joinToString(" · ")
