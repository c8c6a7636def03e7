package com.melderia.media

/**
 * Failure of an operation against a backend. [httpCode] is the HTTP status, when there was one.
 */
class MediaSourceException(
    message: String,
    val httpCode: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
