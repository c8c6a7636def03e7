package com.melderia

/**
 * Prompts for connections that may not be private.
 */
object SecurityQuestions {

    /** Logging in over plain HTTP. */
    fun jellyfinPlainHttp(server: String) = SecurityQuestion(
        title = "Connect without encryption?",
        text = "$server didn't answer over HTTPS. Connect to it over plain HTTP? " +
            "Your Jellyfin password and sign-in would travel unencrypted on this network.",
        confirm = "Connect without encryption",
    )

    /** A SyncPlay connection without encryption. */
    fun syncplayPlainText(host: String) = SecurityQuestion(
        title = "Connect without encryption?",
        text = "$host didn't set up an encrypted connection. Connect anyway? " +
            "The room, chat and your server password's hash would travel unencrypted.",
        confirm = "Connect",
        neverAsk = "Never ask",
    )

    /** A server certificate that can't be verified. */
    fun untrustedCertificate(host: String) = SecurityQuestion(
        title = "Can't check this server's certificate",
        text = "$host's certificate can't be verified, so this connection may not be private. " +
            "Play anyway?",
        confirm = "Play anyway",
    )
}
