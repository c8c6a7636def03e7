package com.melderia.ui.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.local.LocalBrowse
import com.melderia.local.LocalFolder
import com.melderia.ui.nav.Navigator
import com.melderia.ui.theme.AppColors
import java.io.File
import kotlinx.coroutines.launch

/**
 * Files on this device: the library folders with their video counts; a folder opens to its
 * subfolders and files, and a file plays here. "Add folder" asks for a folder to add.
 */
@Composable
fun MobileLocalFilesScreen(container: AppContainer, nav: Navigator) {
    val folders by container.local.folders.collectAsStateWithLifecycle()
    val files = container.local.files.collectAsStateWithLifecycle()
    val openUri = remember { mutableStateOf<String?>(null) }
    // The directory shown; null shows the folder list.
    val path = remember { mutableStateOf<String?>(null) }
    val picked = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val folder = path.value?.let { LocalBrowse.folderOf(folders, it) }
    Column(Modifier.fillMaxSize().testTag("local_files")) {
        MobileTopBar(folder?.let { File(path.value!!).name } ?: "Files on this device", nav) {
            IconButton(onClick = { scope.launch { RefreshLocalLibrary(container)(this) } }) {
                Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
            }
            TextButton(
                onClick = { DesktopDialogs.chooseFolder("Add folder")?.let(container.local::addFolder) },
                modifier = Modifier.testTag("local_add_folder"),
            ) {
                Icon(Icons.Filled.CreateNewFolder, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Add folder")
            }
        }
        when {
            folder != null -> FolderView(container, folder, path, files.value, picked)
            folders.isEmpty() -> Message("Add a folder that holds your videos to play them from here.")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                val row = MobileLocalFilesItemContent(folders, openUri, path, container, files)
                items(
                    folders.size,
                    key = MobileLocalFilesKey({ (it as LocalFolder).uri }, folders),
                    contentType = MobileLocalFilesContentType(MobileLocalFilesNoContentType, folders),
                ) { row(this, it) }
            }
        }
    }
    FolderInfoDialog(container)
}

/** The subfolders and files of the directory [path] in [folder]. */
@Composable
private fun FolderView(
    container: AppContainer,
    folder: LocalFolder,
    path: MutableState<String?>,
    files: List<com.melderia.local.LocalFile>,
    picked: MutableState<String?>,
) {
    val here = path.value ?: return
    val subs = LocalBrowse.subfoldersAt(files, folder, here)
    val list = LocalBrowse.filesAt(files, folder, here)
    val up = { path.value = if (File(here).path == File(folder.path).path) null else File(here).parent }
    LazyColumn(Modifier.fillMaxSize()) {
        item { Entry(Icons.Filled.ArrowUpward, "Up", null, up, "local_up") }
        if (subs.isEmpty() && list.isEmpty()) item { Message("No videos in this folder.") }
        items(subs, key = { "d/" + it.path }) {
            Entry(Icons.Filled.Folder, it.name, videoCount(it.videos), SelectSubfolderAction(it, path), "local_subfolder")
        }
        items(list, key = { it.uri }) {
            Entry(Icons.Filled.Movie, it.name, null, PickOrPlayAction(false, it, container, picked), "local_file")
        }
    }
}

@Composable
private fun Entry(icon: androidx.compose.ui.graphics.vector.ImageVector, name: String, count: String?, onClick: () -> Unit, tag: String) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp).testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = AppColors.accent)
        Spacer(Modifier.width(12.dp))
        Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (count != null) Text(count, color = AppColors.textDim)
    }
}

@Composable
private fun Message(text: String) {
    Text(text, color = AppColors.textDim, modifier = Modifier.padding(16.dp).testTag("local_empty"))
}

/** The folder whose info button was pressed: where it is, how many videos, and removing it. */
@Composable
private fun FolderInfoDialog(container: AppContainer) {
    val folder by container.ui.folderInfo.collectAsStateWithLifecycle()
    val files by container.local.files.collectAsStateWithLifecycle()
    val shown = folder ?: return
    val remove = remember(shown) { RemoveFolderAction(container, shown) }
    AlertDialog(
        onDismissRequest = container.ui::dismissFolderInfo,
        title = { Text(shown.name) },
        text = { Text("${shown.path}\n${videoCount(LocalBrowse.inFolder(files, shown).size)}") },
        confirmButton = { TextButton(onClick = container.ui::dismissFolderInfo) { Text("Close") } },
        dismissButton = {
            TextButton(onClick = { remove(); container.ui.dismissFolderInfo() }, modifier = Modifier.testTag("local_remove_folder")) {
                Text("Remove folder", color = AppColors.error)
            }
        },
    )
}

/** "1 video", "3 videos". */
fun videoCount(count: Int): String = if (count == 1) "1 video" else "$count videos"
