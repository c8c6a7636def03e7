package com.melderia.update

/** One failed update attempt as an installer reports it: what failed ([stage]), its exit code and detail. */
data class UpdateFailure(
    val version: String?,
    val stage: String,
    val exitCode: Int?,
    val detail: String?,
)

/** Opening phrase of the on-screen reason for a failure at [stage]. */
internal fun updateStageLead(stage: String): String = when (stage) {
    "download" -> "Couldn't download the update"
    "unpack" -> "Couldn't unpack the update"
    "validate" -> "Couldn't verify the download"
    "check" -> "Couldn't check for updates"
    "launch" -> "Couldn't start the installer"
    "replace" -> "Couldn't replace the app's files"
    "restart" -> "The update installed, but MeldeRia didn't start again"
    else -> "The installer didn't finish"
}

/**
 * Turn a [stage]/[exitCode]/[detail] tuple into the sentence shown to the user.
 */
internal fun explainUpdateFailure(stage: String, exitCode: Int?, detail: String?): String {
    // The detail is redacted before anything else, and a detail that redacts to empty counts as
    // none.
    val clean = detail?.let { redactUpdateText(it) }?.takeIf { it.isNotEmpty() }
    val lead = updateStageLead(stage)

    // A detail that already reads as the full sentence is shown as it is rather
    // than nested behind the same lead.
    if (clean != null && (clean.startsWith(lead) || clean.startsWith(lead.removeSuffix(".")))) {
        return clean
    }

    val exitPart = exitCode?.let { "exit code $it" }
    // A detail that only repeats the exit code adds nothing; keep the sentence, drop the echo.
    if (clean != null && exitPart != null && clean.equals(exitPart, ignoreCase = true)) {
        // For stage "download", exit 3 with detail "Exit code 3" gives "Couldn't download the
        // update (exit code 3)."
        return "$lead ($exitPart)."
    }
    return when {
        clean == null && exitPart == null -> "$lead."
        clean == null -> "$lead ($exitPart)."
        // For stage "unpack", exit 2 and detail "disk full", this gives "Couldn't unpack the
        // update (exit code 2): disk full".
        exitPart != null -> "$lead ($exitPart): $clean"
        else -> "$lead: $clean"
    }
}

/**
 * Strip things that must never reach the screen from a forwarded detail: URL
 * query strings and fragments, bearer tokens and `key=value` credentials.
 * Line breaks and tabs become single spaces, and the result is capped at 500
 * characters.
 */
internal fun redactUpdateText(raw: String): String {
    // Line breaks are collapsed first, so a forwarded log stays on one line and the
    // whitespace-bounded patterns below see each token whole.
    var s = raw.replace(Regex("[\\r\\n\\t]+"), " ").trim()
    s = s.replace(Regex("(?i)(https?://[^\\s?#]+)\\?[^\\s#]*"), "$1")
    s = s.replace(Regex("(?i)(https?://[^\\s?#]+)#\\S*"), "$1")
    s = s.replace(Regex("(?i)\\bbearer\\s+[A-Za-z0-9\\-._~+/]+=*"), "Bearer (redacted)")
    // Keys are whole words, matched in any case, followed by ':' or '='. The value up to
    // whitespace is removed and the separator becomes '=', so "Token: abc" turns into
    // "Token=(redacted)".
    s = s.replace(
        Regex("(?i)\\b(authorization|token|password|passwd|secret|sig|signature|access_token|refresh_token|api_key|apikey)\\b\\s*[:=]\\s*\\S+"),
        "$1=(redacted)"
    )
    // The cap comes after redaction, so a secret crossing the 500-character mark has already been
    // replaced.
    return s.take(500)
}

/**
 * One failure, one line: `version|stage=<stage>|exit=<code>|<detail>`, or, when
 * there is no version, the `key=value` line form. [parseUpdateFailure] reads both.
 */
internal fun formatUpdateFailure(failure: UpdateFailure): String {
    val version = failure.version?.trim().orEmpty()
    // A blank stage becomes "install", which is also what both parsers assume when the stage is
    // missing.
    val stage = failure.stage.ifBlank { "install" }
    val detail = failure.detail?.let { redactUpdateText(it) }?.takeIf { it.isNotEmpty() }
    // Without a version, write one `key=value` field per line.
    if (version.isEmpty()) {
        // Redaction removed line breaks, so the detail stays on its own line. Starting with
        // "stage=" routes this text back to parseUpdateFailureFile, and an empty exit reads back
        // as null.
        return buildString {
            append("stage=").append(stage).append('\n')
            append("exit=").append(failure.exitCode?.toString().orEmpty()).append('\n')
            append("detail=").append(detail.orEmpty()).append('\n')
        }
    }
    // The pipe separates fields, so it can't appear inside the detail.
    val safeDet = detail?.replace("|", "/")
    // For example "1.4.2|stage=download|exit=7|timeout". The detail field is left off when there
    // is none.
    return buildString {
        append(version)
        append("|stage=").append(stage)
        append("|exit=").append(failure.exitCode ?: "")
        if (safeDet != null) append('|').append(safeDet)
    }
}

/**
 * Read a stored failure in either shape. Multi-line or `key=value` text goes to
 * [parseUpdateFailureFile]; otherwise it is the pipe form, where everything after
 * the version that is neither a stage nor an exit code is kept, in order, as the
 * detail.
 */
internal fun parseUpdateFailure(raw: String?): UpdateFailure? {
    if (raw == null) return null
    val text = raw.trim().takeIf { it.isNotEmpty() } ?: return null
    if (text.contains('\n') || text.startsWith("version=") || text.startsWith("stage=") || text.startsWith("\uFEFF")) {
        return parseUpdateFailureFile(text)
    }
    val parts = text.split('|')
    val version = parts[0].trim()
    // Text such as "|stage=x" has no version and yields null.
    if (version.isEmpty()) return null
    var stage: String? = null
    var exit: Int? = null
    var exitLabelled = false
    val detail = mutableListOf<String>()
    for (part in parts.drop(1)) {
        val p = part.trim()
        when {
            // Repeated labels overwrite, so the last one wins. An empty stage falls back to
            // "install".
            p.startsWith("stage=") -> stage = p.removePrefix("stage=").trim().ifEmpty { null }
            // A labelled exit code that isn't an integer clears any earlier one.
            p.startsWith("exit=") -> {
                exit = p.removePrefix("exit=").trim().toIntOrNull()
                exitLabelled = true
            }
            // "2.0|download|5|disk full" gives exit 5, detail "download | disk full" and stage
            // "install".
            p.isNotEmpty() && !exitLabelled && exit == null && p.toIntOrNull() != null && !p.startsWith("stage=") -> {
                // An unlabelled integer is taken as the exit code when no exit code or exit field is known yet.
                exit = p.toInt()
            }
            // Once an exit code or exit field is known, further bare integers land here as detail.
            p.isNotEmpty() -> detail.add(p)
        }
    }
    return UpdateFailure(
        version = version,
        stage = stage ?: "install",
        exitCode = exit,
        detail = detail.joinToString(" | ").ifEmpty { null }
    )
}

/**
 * Read the `key=value` line form (optionally starting with a byte-order mark).
 * Returns null when none of `version`, `stage`, `exit` or `detail` is present.
 */
internal fun parseUpdateFailureFile(raw: String): UpdateFailure? {
    var version: String? = null
    var stage: String? = null
    var exit: Int? = null
    var detail: String? = null
    var saw = false
    for (rawLine in raw.removePrefix("\uFEFF").lineSequence()) {
        val line = rawLine.trim()
        if (line.isEmpty() || !line.contains('=')) continue
        // The split is at the first '=', so "detail=a=b" keeps "a=b". A repeated key overwrites,
        // and unknown keys are skipped without counting as seen.
        val key = line.substringBefore('=').trim()
        val value = line.substringAfter('=').trim()
        when (key) {
            "version" -> {
                version = value.ifEmpty { null }
                saw = true
            }
            "stage" -> {
                stage = value.ifEmpty { null }
                saw = true
            }
            "exit" -> {
                // A non-integer exit leaves the code null but still counts as seen.
                exit = value.toIntOrNull()
                saw = true
            }
            "detail" -> {
                detail = value.ifEmpty { null }
                saw = true
            }
        }
    }
    // Even "stage=" alone yields a failure, with stage "install" and every other field null.
    if (!saw) return null
    return UpdateFailure(
        version = version,
        stage = stage ?: "install",
        exitCode = exit,
        detail = detail
    )
}

/**
 * Pick the most informative of the file and environment reports, each given the
 * status text as its detail when it has none. With neither report, the status
 * text alone becomes the failure.
 */
internal fun mergeUpdateFailures(
    file: UpdateFailure?,
    env: UpdateFailure?,
    statusDetail: String?
): UpdateFailure? {
    val status = statusDetail?.let { redactUpdateText(it) }?.takeIf { it.isNotEmpty() }
    val fromFile = mergeUpdateFailuresWithStatus(status, file)
    val fromEnv = mergeUpdateFailuresWithStatus(status, env)
    // The status stands alone only when neither report exists, so it never competes with a real
    // one.
    val fromStatus = if (fromFile == null && fromEnv == null && status != null) {
        UpdateFailure(version = null, stage = "install", exitCode = null, detail = status)
    } else {
        null
    }
    val candidates = listOfNotNull(fromFile, fromEnv, fromStatus)
    // maxByOrNull keeps the first of equal scores, so ties favour the file report over the
    // environment one. With no candidates the result is null.
    return candidates.maxByOrNull(::failureScore)
}

/**
 * Detail weighs 4, as much as exit code, stage and version together. Scores are taken after the
 * status fill-in.
 */
private fun failureScore(failure: UpdateFailure): Int {
    var score = 0
    if (!failure.detail.isNullOrBlank()) score += 4
    if (failure.exitCode != null) score += 2
    if (failure.stage != "install") score++
    if (!failure.version.isNullOrBlank()) score++
    return score
}

private fun mergeUpdateFailuresWithStatus(status: String?, failure: UpdateFailure?): UpdateFailure? {
    if (failure == null) return null
    return if (failure.detail.isNullOrBlank() && status != null) {
        failure.copy(detail = status)
    } else {
        failure
    }
}
