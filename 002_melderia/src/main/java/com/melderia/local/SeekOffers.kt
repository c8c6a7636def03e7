package com.melderia.local

import com.melderia.media.StoredSeekFrames
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

// Offres de vignettes de scrubbing, indexées par URL. Global et thread-safe.
object SeekOffers {
    private val offers = ConcurrentHashMap<String, StoredSeekFrames>()
    /**
     * A second offer for the same URL replaces the first.
     */
    fun remember(url: String, frames: StoredSeekFrames) { offers[url] = frames }
    fun of(url: String): StoredSeekFrames? = offers[url]
    fun drop(url: String) { offers.remove(url) }
}

/** Cible de l'aperçu : passe par [SeekLocals.completeRelay] si posé, sinon telle quelle. */
fun previewTarget(url: String): String = SeekLocals.completeRelay?.invoke(url) ?: url

/** Télécharge les octets d'une cible HTTP, ou null (code hors 2xx ou erreur). */
fun fetchPreview(url: String): ByteArray? = runCatching {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 8000
    conn.readTimeout = 8000
    conn.instanceFollowRedirects = true
    try {
        // A non-2xx response returns null without reading the body.
        if (conn.responseCode !in 200..299) null else conn.inputStream.use { it.readBytes() }
    } finally {
        // This runs on success, on non-2xx and on exceptions; runCatching then turns exceptions
        // into null.
        conn.disconnect()
    }
}.getOrNull()
