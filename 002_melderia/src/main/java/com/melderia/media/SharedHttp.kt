package com.melderia.media

import okhttp3.OkHttpClient

/**
 * The one OkHttp client whose connection pool and threads the program's HTTP clients share: each
 * takes [base]`.newBuilder()` and sets its own timeouts.
 */
object SharedHttp {
    val base: OkHttpClient = OkHttpClient()
}
