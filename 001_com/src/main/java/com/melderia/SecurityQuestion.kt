package com.melderia

/**
 * One prompt shown to the user, with its button labels.
 */
data class SecurityQuestion(
    val title: String,
    val text: String,
    val confirm: String,
    val cancel: String = "Cancel",
    /** Optional label for a never-ask choice. */
    val neverAsk: String? = null,
)
