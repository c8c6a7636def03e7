package com.melderia

import com.melderia.media.Redact
import com.melderia.media.ServerMismatchException
import com.melderia.media.jellyfin.JellyfinClient
import com.melderia.media.jellyfin.JellyfinSource

/**
 * Re-validates a stored Jellyfin session starting from the preferred probe, then adopts a
 * plain-HTTP fallback, flags or un-flags a session that is no longer shared, removes a revoked
 * server, or rebinds a shared source to a moved server.
 */
internal class JellyfinProbeRefresh(
    private val source: JellyfinSource,
    private val container: AppContainer,
) {
    /**
     * @return `true` when the source can be used as it is; `false` when it was updated, removed,
     * or found unusable.
     */
    suspend operator fun invoke(): Boolean {
        // Read once up front; later copies and log lines all use this value.
        val session = source.session
        // Validate from the preferred probe rather than any earlier fallback.
        source.resetToPreferredProbe()
        // A thrown exception is caught here, so valid is null both on failure and on a null
        // result.
        val result = runCatching { container.jellyfinClient.validate(session) }
        val valid = result.getOrNull()
        val failure = result.exceptionOrNull()
        // Checked first, so a plain-HTTP-looking TLS failure never reaches the revoke or
        // unreachable branches.
        if (failure != null && JellyfinClient.isPlainHttpSslFailure(failure)) {
            if (source.adoptPlainHttpFallback(failure)) {
                Logger.i(
                    "AppContainer",
                    "Jellyfin at ${session.serverUrl} speaks HTTP this session; saved URL stays HTTPS-preferred",
                )
                // The fallback was adopted, so the source is usable for this session.
                return true
            }
            Logger.w(
                "AppContainer",
                "Jellyfin HTTPS handshake looked like plain HTTP; not using HTTP (declined or failed): " +
                    Redact.tokens(failure.message),
            )
            // Don't evict the saved session because TLS looked like plain HTTP.
            return false
        } else if (valid == false && session.isShared()) {
            // A session the host stopped sharing is flagged, not removed.
            Logger.w(
                "AppContainer",
                "${source.displayName} is no longer shared by its Syncplay host",
            )
            // Already flagged: skip the write so repeated refreshes don't put an identical source
            // again.
            if (!session.noLongerShared) {
                container.put(
                    container.jellyfinSource(session.copy(noLongerShared = true)),
                )
            }
            return false
        } else if (valid == false) {
            // Revoked or bad token: remove the server.
            Logger.w("AppContainer", "Stored Jellyfin session for ${source.displayName} was revoked")
            container.removeServer(source.key)
            return false
        } else if (valid == true && session.noLongerShared) {
            // Valid again: clear the stale "no longer shared" flag.
            container.put(
                container.jellyfinSource(session.copy(noLongerShared = false)),
            )
            // False even though valid: a replacement source was put, so this one should not be
            // used.
            return false
        } else if (valid == null && session.isShared()) {
            // An unreachable shared session is never removed; only a moved server is applied.
            val moved = container.movedJellyfin(session)
            if (moved != null) {
                // Rebind this source to the repaired session.
                container.put(container.jellyfinSource(moved))
            }
            return false
        } else if (failure is ServerMismatchException) {
            // A different server answered: leave the source untouched.
            Logger.w(
                "AppContainer",
                "Jellyfin ${source.displayName} unreachable: ${Redact.tokens(failure.message)}",
            )
            return false
        }
        // Valid and unflagged, or an unshared session failing for any other reason: kept as is.
        return true
    }
}
