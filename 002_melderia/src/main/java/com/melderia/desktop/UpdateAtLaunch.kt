package com.melderia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.melderia.AppContainer
import com.melderia.ui.shared.updatePercentLabel
import com.melderia.update.Updates
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * "Install updates on launch": where this build installs its own updates (Windows), a newer version
 * found within 5 s is downloaded in [LaunchUpdateWindow] before the app opens, handed to the
 * installer, and the app exits for it (the installer starts it again). A version the user dismissed
 * is left alone. A failed download opens the app as usual, with the failure on Home's update banner.
 */
internal fun updateAtLaunch(container: AppContainer) {
    val installer = container.updates.installer ?: return
    val update = runBlocking { runCatching { fetchUpdate(downloadPageSource()) }.getOrNull() } ?: return
    if (update.version == container.settings.value.dismissedUpdate) return
    var failure: Throwable? = null
    application(exitProcessOnExit = false) {
        var progress by remember { mutableStateOf<Float?>(null) }
        Window(
            onCloseRequest = {}, title = "Updating MeldeRia", resizable = false,
            state = rememberWindowState(size = DpSize(420.dp, 150.dp)),
        ) {
            LaunchedEffect(Unit) {
                runCatching { window.iconImages = LaunchUpdateWindow.windowIcons() }
                failure = runCatching { installer.download(update) { progress = it } }.exceptionOrNull()
                exitApplication()
            }
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Updating MeldeRia to ${update.version}… ${updatePercentLabel(progress)}")
                        val known = progress
                        if (known == null) LinearProgressIndicator(Modifier.fillMaxWidth())
                        else LinearProgressIndicator(progress = { known }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
    failure?.let { return container.updates.showFailed(update, Updates.downloadFailed(it)) }
    runCatching { installer.installAfterExit(relaunch = true) }
        .onFailure { return container.updates.showFailed(update, Updates.downloadFailed(it)) }
    container.exitApp()
    exitProcess(0)
}
