package com.melderia.local

/** A folder the user added to the library: its shown [name], its [path] on disk and its [uri]. */
data class LocalFolder(val name: String, val path: String, val uri: String)
