package com.melderia.media

/** Hides sign-in tokens from text that goes to the log. */
object Redact {
    private val patterns = listOf(
        Regex("""((?:api_key|X-Plex-Token|access_token|token)=)[^&\s"']+""", RegexOption.IGNORE_CASE),
        Regex("""(Token=")[^"]*"""),
    )

    /** [text] with every token replaced by "***"; "" for null. */
    fun tokens(text: String?): String = patterns.fold(text.orEmpty()) { s, re -> re.replace(s) { it.groupValues[1] + "***" } }

    /** [error] with its message redacted, keeping its stack. */
    fun tokens(error: Throwable): Throwable =
        Exception("${error.javaClass.simpleName}: ${tokens(error.message)}").also { it.stackTrace = error.stackTrace }
}

/** A different server answered at a saved server's address. */
class ServerMismatchException(message: String) : java.io.IOException(message)
