package com.melderia.update

import com.melderia.media.SharedHttp
import com.melderia.Logger
import com.melderia.ui.shared.SITE_URL
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the download page's `version.json`. Nothing in it is trusted before its detached signature,
 * `version.json.sig` (base64 DER, SHA256withECDSA), verifies with [UpdateSignature]. [downloadPage] is
 * the page's base address, from the `melderia.downloadPage` setting (runs and tests point it at a
 * stand-in on this machine). Addresses in the manifest may be relative to it.
 */
class UpdateChecker(
    private val client: OkHttpClient = SharedHttp.base.newBuilder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build(),
    private val downloadPage: String = System.getProperty("melderia.downloadPage") ?: SITE_URL,
) {
    /**
     * The update for [platform] ("windows", "macos" or "linux") when the page offers a version newer
     * than [currentVersion]; null when it doesn't or has no entry for [platform]. A manifest whose
     * signature fails is a failure, never an update.
     */
    suspend fun fetch(platform: String, currentVersion: String): Result<Update?> = withContext(Dispatchers.IO) {
        runCatching {
            val manifestUrl = downloadPage.trimEnd('/') + "/version.json"
            val bytes = get(manifestUrl)
            val signature = get("$manifestUrl.sig").decodeToString()
            if (!UpdateSignature.verifies(bytes, signature, UpdateSignature.key())) {
                Logger.w(TAG, "Refused $manifestUrl: its signature doesn't verify")
                throw UpdateFailedException("check", "the download page's version list has no valid signature, so it was refused")
            }
            val manifest = json.decodeFromString<Manifest>(bytes.decodeToString())
            val entry = manifest.platforms[platform]
            if (entry == null || !AppVersions.isNewer(manifest.version, currentVersion)) return@runCatching null
            val base = manifestUrl.toHttpUrl()
            val resolve = { url: String -> base.resolve(url)?.toString() ?: url }
            Update(
                manifest.version, resolve(manifest.pageUrl), resolve(entry.downloadUrl), entry.sha256,
                entry.setupUrl?.let(resolve), entry.setupSha256,
            )
        }.onFailure { if (it is CancellationException) throw it }
    }

    private fun get(url: String): ByteArray {
        val response = try {
            client.newCall(Request.Builder().url(url).build()).execute()
        } catch (e: IOException) {
            throw UpdateFailedException("check", "the download page didn't answer (${e.message})")
        }
        return response.use {
            if (!it.isSuccessful) throw UpdateFailedException("check", "the download page answered HTTP ${it.code}")
            it.body.bytes()
        }
    }

    /** version.json: one version, its page and one entry for each platform. */
    @Serializable
    private data class Manifest(val version: String, val pageUrl: String = "./", val platforms: Map<String, Entry> = emptyMap())

    @Serializable
    private data class Entry(
        val downloadUrl: String,
        val sha256: String? = null,
        val setupUrl: String? = null,
        val setupSha256: String? = null,
    )

    private companion object {
        const val TAG = "UpdateChecker"
        val json = Json { ignoreUnknownKeys = true }
    }
}
