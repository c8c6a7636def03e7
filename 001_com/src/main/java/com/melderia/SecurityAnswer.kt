package com.melderia

/**
 * The user's reply to a [SecurityQuestion].
 */
enum class SecurityAnswer { CONFIRM, CANCEL, NEVER_ASK }
