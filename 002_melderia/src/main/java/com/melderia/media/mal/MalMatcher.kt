package com.melderia.media.mal

/** Ana dizi mi: seri olmalı ve 1–2 bölümlük bir ONA olmamalı. */
fun MalAnime.isMainSeries(): Boolean {
    if (!isSeries) return false
    // An ONA with 0 episodes still counts as main series.
    if (mediaType == "ona" && numEpisodes in 1..2) return false
    return true
}
