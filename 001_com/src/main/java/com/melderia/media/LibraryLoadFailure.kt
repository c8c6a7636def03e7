package com.melderia.media

/**
 * A library load failure split into what the screen shows and whether the session is dead.
 */
data class LibraryLoadFailure(val message: String, val needsSignIn: Boolean)
