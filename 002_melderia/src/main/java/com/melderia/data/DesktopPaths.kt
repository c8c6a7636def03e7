package com.melderia.data

import java.io.File

/**
 * Where the desktop app keeps its files. Everything lies under the `user.home` system property,
 * so a run with another user.home gets a config of its own; an $XDG_CONFIG_HOME or %APPDATA%
 * outside that home is not used.
 */
object DesktopPaths {
    private const val APP = "MeldeRia"

    fun configDir(): File = appDir("APPDATA", "AppData/Roaming", "Library/Application Support", "XDG_CONFIG_HOME", ".config")

    /** Files the program can make again: staged subtitles, caches. */
    fun cacheDir(): File = appDir("LOCALAPPDATA", "AppData/Local", "Library/Caches", "XDG_CACHE_HOME", ".cache")

    /** The program's folder under the system's place for such files: Windows', macOS's, or the XDG one. */
    private fun appDir(windowsEnv: String, windows: String, mac: String, xdgEnv: String, xdg: String): File {
        val home = File(System.getProperty("user.home"))
        val os = System.getProperty("os.name").orEmpty().lowercase()
        val base = when {
            os.startsWith("windows") -> underHome(home, System.getenv(windowsEnv)) ?: File(home, windows)
            os.startsWith("mac") -> File(home, mac)
            else -> underHome(home, System.getenv(xdgEnv)) ?: File(home, xdg)
        }
        return File(base, APP)
    }

    private fun underHome(home: File, path: String?): File? {
        if (path.isNullOrBlank()) return null
        val dir = File(path)
        return dir.takeIf { it.isAbsolute && it.toPath().normalize().startsWith(home.toPath().normalize()) }
    }
}
