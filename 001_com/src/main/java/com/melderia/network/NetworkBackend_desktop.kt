/*
 * Desktop factory that builds a `JvmNetworkBackend` from the cache directory.
 */
package com.melderia.network

import java.io.File

fun networkBackend(cacheDir: File): NetworkBackend = JvmNetworkBackend(cacheDir)
