package com.melderia.media

/**
 * Make a library-listing failure readable. A rejected token (HTTP 401/403) is reported as an
 * expired session that needs a new sign-in; anything else carries the error's own message.
 */
fun libraryLoadFailure(error: Throwable): LibraryLoadFailure {
    // Only a MediaSourceException with code 401 or 403 counts as a dead session; other errors and
    // a null code do not.
    val unauthorised = (error as? MediaSourceException)?.httpCode in setOf(401, 403)
    // The expired-session text leaves out the error's own message; other failures keep it, with
    // fixed text when the message is null.
    val message =
        if (unauthorised) {
            "Session expired. Sign in again."
        } else {
            "Couldn't load libraries: ${error.message ?: "unknown error"}"
        }
    return LibraryLoadFailure(message, unauthorised)
}
