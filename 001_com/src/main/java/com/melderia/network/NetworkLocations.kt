package com.melderia.network

object NetworkLocations {

    const val FTP = "ftp"
    const val SMB = "smb"

    /** Validates form input into a location, or an Invalid draft saying what to fix. */
    fun draft(
        id: String,
        protocol: String,
        host: String,
        portText: String,
        username: String,
        password: String,
        share: String,
        name: String,
        startPath: String,
    ): NetworkDraft {
        val p = protocol.trim().lowercase()
        if (p != FTP && p != SMB)
            return NetworkDraft.Invalid("Choose FTP or SMB")

        val h = host.trim()
        if (!acceptableHost(h)) return NetworkDraft.Invalid("Enter the server's address")

        // A blank port takes the protocol default, so "smb" gives 445 and "ftp" gives 21;
        // non-numeric text becomes null and is rejected below.
        val port = if (portText.isBlank()) defaultPort(p) else portText.trim().toIntOrNull()
        if (port == null || port !in 1..65535)
            return NetworkDraft.Invalid("The port has to be from 1 to 65535")

        // Surrounding slashes are dropped first, so "/media/" becomes "media"; only a slash inside
        // the name is refused.
        val sh = share.trim().trim('/')
        if (p == SMB && (sh.isEmpty() || sh.contains('\\') || sh.contains('/')))
            return NetworkDraft.Invalid("Enter the SMB share name")

        val start = normalizeRelative(startPath)
            ?: return NetworkDraft.Invalid("The folder can't go above the share")

        // A blank name falls back to a label such as "media on nas".
        val label = name.trim().ifEmpty { defaultName(p, h, sh) }

        return NetworkDraft.Ok(
            NetworkLocation(
                id = id,
                protocol = p,
                host = h,
                port = port,
                username = username,
                password = password,
                share = if (p == SMB) sh else "",
                name = label,
                startPath = start,
            )
        )
    }

    /** Protocol's default port. */
    fun defaultPort(protocol: String): Int =
        if (protocol == SMB) 445 else 21

    /** Human label for a fresh source. */
    fun defaultName(protocol: String, host: String, share: String): String =
        if (protocol == SMB && share.isNotEmpty()) "$share on $host" else host

    /** Non-empty host text of at most 253 chars, without whitespace or URL delimiters. */
    fun acceptableHost(host: String): Boolean {
        if (host.length !in 1..253) return false
        return !host.any { it.isWhitespace() || it == '/' || it == '\\' || it == '@' || it == '?' || it == '#' || it == ':' }
    }

    /**
     * Canonical relative path inside the share — forward slashes, no leading
     * slash and no `.` or `..` segments. Null when the path escapes the start point.
     */
    fun normalizeRelative(path: String): String? {
        val out = ArrayDeque<String>()
        for (seg in path.split('/', '\\')) {
            when {
                seg.isEmpty() || seg == "." -> Unit
                // A ".." with nothing left to remove would climb above the start point, so the
                // whole path is refused rather than clamped: "a/../.." gives null, while
                // "a/./b/../c" gives "a/c".
                seg == ".." -> if (out.isEmpty()) return null else out.removeLast()
                seg.any { ch -> ch == '\u0000' || ch == '/' || ch == '\\' } -> return null
                else -> out.addLast(seg)
            }
        }
        // An empty result means the start point itself, as for "", "/" or "a/..".
        return out.joinToString("/")
    }

    /**
     * Join a directory and a child name, rejecting anything that would leave the
     * directory.
     */
    fun childPath(directory: String, name: String): String? {
        // These are checked before joining because normalizeRelative would quietly drop "." and
        // let ".." remove the parent instead of rejecting it.
        if (name.isEmpty() || name == "." || name == "..") return null
        if (name.any { it == '/' || it == '\\' || it == '\u0000' }) return null
        val joined = if (directory.isEmpty()) name else "$directory/$name"
        return normalizeRelative(joined)
    }
}
