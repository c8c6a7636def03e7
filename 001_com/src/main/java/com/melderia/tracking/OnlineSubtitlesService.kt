/*
 * Builds subtitle search queries from the item now playing, runs searches and downloads through
 * the search client, and writes each download into a cache folder before handing it to the
 * playlist controller as an external subtitle track. The OpenSubtitles token stored in settings is
 * pushed into the client at construction and again before every search and download, so the client
 * uses whatever account the settings hold at call time. Query building and file writes run on the
 * IO dispatcher.
 */
package com.melderia.tracking

import com.melderia.Logger
import com.melderia.data.AppSettings
import com.melderia.data.SettingsStore
import com.melderia.local.LocalLibrary
import com.melderia.media.FileNames
import com.melderia.media.subtitles.OpenSubtitlesAccount
import com.melderia.media.subtitles.OpenSubtitlesHash
import com.melderia.media.subtitles.SubtitleSearchClient
import com.melderia.media.subtitles.SubtitleSearchQuery
import com.melderia.media.subtitles.SubtitleSearchResult
import com.melderia.relay.RelayManager
import com.melderia.sync.NowPlaying
import com.melderia.sync.PlaylistController
import java.io.File
import java.net.URI
import java.nio.channels.FileChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * Glue between the subtitle search client, the settings, the disk cache and the playlist.
 */
class OnlineSubtitlesService(
    val client: SubtitleSearchClient,
    private val settingsStore: SettingsStore,
    private val settings: StateFlow<AppSettings>,
    private val local: LocalLibrary,
    private val relay: RelayManager?,
    private val playlist: PlaylistController,
    cacheDir: File,
) {
    /**
     * Created at construction; downloadAndAttach calls mkdirs again, so a folder removed in
     * between is recreated.
     */
    private val dir = File(cacheDir, "subtitles").apply { mkdirs() }

    init {
        client.setOpenSubtitlesToken(settings.value.openSubtitlesAccount?.token)
    }

    val configured: Boolean get() = client.configured

    /** Default query for [np]: title, language, season/episode, OpenSubtitles hash, size and filename. */
    suspend fun defaultQuery(np: NowPlaying?): SubtitleSearchQuery = withContext(Dispatchers.IO) {
        val lang = settings.value.playback.onlineSubtitlesLanguage.ifBlank { "en" }
        // With nothing playing, the query carries an empty title and only the language.
        if (np == null) {
            return@withContext SubtitleSearchQuery(query = "", language = lang)
        }
        val ep = np.episode
        val parsed = FileNames.parse(np.fileName)
        // Preference order is the episode's series name, then the title parsed from the filename,
        // then np.title; blank values are skipped in the first two steps.
        val rawTitle = ep?.seriesName?.takeIf { it.isNotBlank() }
            ?: parsed.title.takeIf { it.isNotBlank() }
            ?: np.title
        // movieByteSize is null for zero or negative sizes, and movieHash is null when no hash
        // source succeeds.
        SubtitleSearchQuery(
            query = rawTitle,
            language = lang,
            season = ep?.season,
            episode = ep?.episode,
            movieHash = computeHash(np),
            movieByteSize = np.sizeBytes.takeIf { it > 0L },
            fileName = np.fileName,
        )
    }

    suspend fun search(query: SubtitleSearchQuery): List<SubtitleSearchResult> {
        client.setOpenSubtitlesToken(settings.value.openSubtitlesAccount?.token)
        return client.search(query)
    }

    /**
     * Download [result], cache it, attach it to the player, and return the downloaded filename.
     */
    suspend fun downloadAndAttach(result: SubtitleSearchResult): String {
        client.setOpenSubtitlesToken(settings.value.openSubtitlesAccount?.token)
        val file = client.download(result)
        val out = withContext(Dispatchers.IO) {
            dir.mkdirs()
            // Characters other than letters, digits, dot, underscore, space and hyphen become
            // underscores, so "a/b:c.srt" becomes "a_b_c.srt"; the result is cut to 120 characters
            // and falls back to "subtitle.srt" if blank.
            val safeName = file.fileName
                .replace(Regex("""[^A-Za-z0-9._ -]"""), "_")
                .take(120).ifBlank { "subtitle.srt" }
            // The millisecond prefix keeps repeated downloads with the same name from overwriting
            // each other.
            File(dir, "${System.currentTimeMillis()}_$safeName").apply { writeBytes(file.content) }
        }
        playlist.addExternalSubtitle(out.absolutePath, "${result.releaseName.take(60)} (${result.provider.label})", file.language)
        Logger.i(TAG, "Attached online subtitle ${out.name} from ${result.provider.label}")
        // Returns the provider's filename, not the prefixed cache name.
        return file.fileName
    }

    suspend fun signInOpenSubtitles(username: String, password: String): OpenSubtitlesAccount {
        // The account is saved only after login returns; if login throws, settings stay unchanged.
        return client.loginOpenSubtitles(username, password).also { account ->
            settingsStore.saveOpenSubtitlesAccount(account)
        }
    }

    suspend fun signOutOpenSubtitles() {
        client.setOpenSubtitlesToken(null)
        settingsStore.saveOpenSubtitlesAccount(null)
    }

    /** Relay's complete file → local file: URL → channel opened by the local library. */
    private fun computeHash(np: NowPlaying): String? {
        // Hash sources are tried in order (relay's complete file, then a file: URL path, then a
        // local library channel), and the first non-null hash wins.
        relay?.completeFile(np.url)?.let { byRelay ->
            OpenSubtitlesHash.compute(byRelay)?.let { return it }
        }
        if (np.url.startsWith("file:", ignoreCase = true)) {
            (runCatching { File(URI(np.url)).absolutePath }.getOrNull())?.let { path ->
                OpenSubtitlesHash.compute(path)?.let { return it }
            }
        }
        // Any exception, including a failed cast to FileChannel, gives a null hash.
        return runCatching {
            local.openChannel(np.url).use { OpenSubtitlesHash.compute(it as FileChannel) }
        }.getOrNull()
    }

    companion object {
        private const val TAG = "OnlineSubtitles"
    }
}
