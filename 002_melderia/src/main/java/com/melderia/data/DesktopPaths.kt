package com.melderia.data

import java.io.File

/**
 * Where the desktop app keeps its files. Everything lies under the `user.home` system property,
 * so a run with another user.home gets a config of its own; an $XDG_CONFIG_HOME or %APPDATA%
 * outside that home is not used.
 */
object DesktopPaths {
    private const val APP = "MeldeRia"

    fun configDir(): File {
        val home = File(System.getProperty("user.home"))
        val os = System.getProperty("os.name").orEmpty().lowercase()
        val base = when {
            os.startsWith("windows") -> underHome(home, System.getenv("APPDATA")) ?: File(home, "AppData/Roaming")
            os.startsWith("mac") -> File(home, "Library/Application Support")
            else -> underHome(home, System.getenv("XDG_CONFIG_HOME")) ?: File(home, ".config")
        }
        return File(base, APP)
    }

    /** Files the program can make again: staged subtitles, caches. */
    fun cacheDir(): File {
        val home = File(System.getProperty("user.home"))
        val os = System.getProperty("os.name").orEmpty().lowercase()
        val base = when {
            os.startsWith("windows") -> underHome(home, System.getenv("LOCALAPPDATA")) ?: File(home, "AppData/Local")
            os.startsWith("mac") -> File(home, "Library/Caches")
            else -> underHome(home, System.getenv("XDG_CACHE_HOME")) ?: File(home, ".cache")
        }
        return File(base, APP)
    }

    private fun underHome(home: File, path: String?): File? {
        if (path.isNullOrBlank()) return null
        val dir = File(path)
        return dir.takeIf { it.isAbsolute && it.toPath().normalize().startsWith(home.toPath().normalize()) }
    }
}
