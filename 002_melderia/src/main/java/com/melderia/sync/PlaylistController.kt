package com.melderia.sync

import com.melderia.media.EpisodeInfo
import com.melderia.media.FileNames

// Builds episode info from a file name; the key is "file/" plus the normalized title.
fun episodeFromFile(fileName: String, directory: String? = null): EpisodeInfo? =
    FileNames.parseEpisode(fileName, directory)?.let { p ->
        EpisodeInfo(p.title, p.season, p.episode, p.year, "file/" + FileNames.normalize(p.title))
    }
