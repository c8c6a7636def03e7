package com.melderia.ui.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.melderia.AppContainer
import com.melderia.relay.FileSaveTarget
import com.melderia.relay.SaveTarget
import java.io.File

/**
 * Asks where to save a file (starting in Settings' download folder, else Downloads in the home
 * folder) and hands the chosen place on as a [SaveTarget]; nothing happens when the dialog is cancelled.
 */
@Composable
fun rememberSavePicker(container: AppContainer): (String, (SaveTarget) -> Unit) -> Unit = remember(container) {
    { name, onTarget ->
        val dir = container.settings.value.downloadDirectory.ifBlank { File(System.getProperty("user.home"), "Downloads").path }
        DesktopDialogs.chooseSaveFile("Save a copy", dir, name)?.let { onTarget(FileSaveTarget(File(it))) }
    }
}
