package com.melderia.network

/**
 * The one place that knows what a network item's URI looks like.
 * It is built and taken apart by hand, only here.
 */
object NetworkUris {

    const val SCHEME = "ytvnet"

    fun isNetwork(uri: String): Boolean = uri.startsWith("$SCHEME://")

    /** `ytvnet://<locationId>/<relative path>`. A file at the share root is just `ytvnet://<locationId>`. */
    fun of(locationId: String, relativePath: String): String {
        // A path that normalizeRelative refuses falls back to the location root.
        val p = NetworkLocations.normalizeRelative(relativePath).orEmpty()
        return if (p.isEmpty()) "$SCHEME://$locationId" else "$SCHEME://$locationId/$p"
    }

    /**
     * Split a network URI into its location id and a *normalized* relative path, or
     * null when the authority is unusable. Traversal is rejected here so no caller
     * downstream can be handed a `..`.
     *
     * The authority may not contain `.` or `:`.
     */
    fun parse(uri: String): Pair<String, String>? {
        if (!isNetwork(uri)) return null
        val rest = uri.removePrefix("$SCHEME://")
        val authority = rest.substringBefore('/')
        if (authority.isEmpty()) return null
        // An authority such as "nas.local" or "host:21" is not accepted as a location id.
        if (authority.any { it == '.' || it == ':' }) return null
        val path = NetworkLocations.normalizeRelative(rest.substringAfter('/', ""))
            ?: return null
        return authority to path
    }

    /** File name of a network URI, or null when it has none. */
    fun fileName(uri: String): String? =
        parse(uri)?.second?.substringAfterLast('/')?.ifEmpty { null }
}
