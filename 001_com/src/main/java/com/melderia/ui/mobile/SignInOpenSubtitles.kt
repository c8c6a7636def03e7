/*
 * Signs in to OpenSubtitles and reports the result through the caller's Compose state holders.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

import com.melderia.tracking.OnlineSubtitlesService

internal suspend fun signInOpenSubtitles(
    subs: OnlineSubtitlesService,
    username: MutableState<String>,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    showLogin: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Only the username is trimmed. Both outcomes clear busy. Success wipes the password and hides
    // the login. Failure shows the message or "Sign-in failed".
    runCatching { subs.signInOpenSubtitles(username.value.trim(), password.value) }
        .onSuccess { busy.value = false; password.value = ""; showLogin.value = false }
        .onFailure { busy.value = false; error.value = it.message ?: "Sign-in failed" }
}
