package com.melderia.desktop

import com.melderia.AppContainer
import java.io.File

/**
 * Sets up [container]'s updates for this system and starts their checks (at once, then every 6 hours),
 * with the outcome a Windows install left behind. Only a packaged Windows build (its launcher named
 * by `jpackage.app-path`) installs updates itself; elsewhere the banner offers the download page.
 */
internal fun startUpdates(container: AppContainer) {
    val updates = container.updates
    updates.platform = downloadPageSource().platform
    val launcher = System.getProperty("jpackage.app-path")
    if (launcher != null && updates.platform == "windows") updates.installer = WindowsUpdater(File(launcher), emptyList())
    updates.exitApp = container::exitApp
    updates.onFailureNoted = { updateStatusFile().delete() }
    updates.checkOnLaunch(updateStatusFile().takeIf { it.isFile }?.readText())
}
