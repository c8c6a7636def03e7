/*
 * Shows the saved FTP and SMB places and switches among three views of them: the list, the
 * add-or-edit form, and a folder browser for one opened place. The choice rests on three
 * remembered states. `editing` holds the form's target, `openId` holds the opened place, and
 * `path` holds the folder inside it. The list itself comes from `container.shares.locations`.
 * `back` and the top bar's back action read and clear these states in a fixed order. Form input
 * goes through `NetworkLocations.draft` before "Test" or "Save" launch any work. Listing and
 * playback errors are turned into user text by `shareProblem`, and the last helpers are small
 * shared pieces for cards, focus rings and icons.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.network.NetworkDraft
import com.melderia.network.NetworkEntry
import com.melderia.network.NetworkLocation
import com.melderia.network.NetworkLocations
import com.melderia.ui.nav.Navigator
import com.melderia.ui.theme.AppColors
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Network shares: the saved FTP and SMB places, the form to add or edit one, and a place's folders. */
@Composable
fun MobileNetworkSharesScreen(container: AppContainer, nav: Navigator) {
    // Collected with the lifecycle, so a save or removal anywhere updates the list, the opened
    // place and the form lookup on the next recomposition.
    val shares by container.shares.locations.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // `null` means no form, `NEW` means the add form, and any other value is the id of the place
    // being edited.
    val editing = remember { mutableStateOf<String?>(null) }
    val openId = remember { mutableStateOf<String?>(null) }
    val path = remember { mutableStateOf("") }
    // Derived again on every recomposition. If the opened place is removed from the flow, `open`
    // becomes null and the list shows again, even though `openId` still holds the old id.
    val open = shares.firstOrNull { it.id == openId.value }
    // With a place open, the back action gets all three states. Without one, it closes the form
    // first and leaves the screen only when no form is showing.
    val goBack = if (open != null) NavigateBackAction(open, nav, editing, path, openId) else {
        { if (editing.value != null) editing.value = null else nav.back() }
    }
    // The same `goBack` is handed to the top bar below, so the system back and the bar's arrow
    // behave alike.
    DesktopBackHandler(true, goBack)
    Column(Modifier.fillMaxSize().testTag("network_shares")) {
        MobileTopBar(open?.name ?: "Network shares", nav, goBack) {
            // Offered only on the plain list. Setting `NEW` opens the form, and `NEW` is looked up
            // like an id: when no saved place has that id, the form starts blank.
            if (open == null && editing.value == null) TextButton(onClick = { editing.value = NEW }, modifier = Modifier.testTag("add_share")) {
                Icon(Icons.Filled.Add, null)
                Text("Add a place")
            }
        }
        when {
            // The form branch comes first, so it wins over the browser and the list whenever
            // `editing` is set. Its `onDone` clears `editing`, which drops the form's remembered
            // fields.
            editing.value != null -> ShareForm(container, shares.firstOrNull { it.id == editing.value }) { editing.value = null }
            // `path` is passed as the state itself, so the browser can change folders and `back`
            // sees the change.
            open != null -> ShareBrowser(container, open, path)
            // Shown only when the collected list is empty and neither the form nor a place is
            // open.
            shares.isEmpty() -> EmptyMessage("Add an FTP or SMB place to play videos from a PC or NAS")
            else -> LazyColumn(Modifier.fillMaxSize().padding(12.dp)) {
                // Opening trims slashes from the start path so it matches how `back` compares
                // paths. For example, "/media/films/" becomes "media/films" and the browser starts
                // there.
                val row = ShareListItemContent(
                    shares,
                    onOpen = { openId.value = it.id; path.value = it.startPath.trim('/') },
                    onEdit = { editing.value = it.id },
                    onRemove = { share -> scope.launch { removeShare(container, share) } },
                )
                // Rows are keyed by place id so each row keeps its state when the list changes. A
                // lazy list rejects duplicate keys, so ids must be unique.
                items(shares.size, key = { shares[it].id }) { row.invoke(this, it) }
            }
        }
    }
}

/**
 * The `editing` value for a new place rather than an existing one.
 */
private const val NEW = "new"

/** The place form: its own checks ([NetworkLocations.draft]), "Test" and "Save". */
@Composable
private fun ShareForm(container: AppContainer, editing: NetworkLocation?, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // `remember` has no key, so every field is seeded once from `editing` when the form appears. A
    // new place starts as SMB with empty fields.
    val protocol = remember { mutableStateOf(editing?.protocol ?: "smb") }
    val host = remember { mutableStateOf(editing?.host.orEmpty()) }
    // The port stays text. Parsing and range checks happen in `NetworkLocations.draft`, and a
    // blank value uses the default shown in the label.
    val port = remember { mutableStateOf(editing?.port?.toString().orEmpty()) }
    val user = remember { mutableStateOf(editing?.username.orEmpty()) }
    val password = remember { mutableStateOf(editing?.password.orEmpty()) }
    val share = remember { mutableStateOf(editing?.share.orEmpty()) }
    val name = remember { mutableStateOf(editing?.name.orEmpty()) }
    val start = remember { mutableStateOf(editing?.startPath.orEmpty()) }
    // `checked` holds the success text from "Test" and `error` holds the latest failure reason. An
    // empty string means nothing to show.
    val checked = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // True while a check runs, which disables "Test". `checkShare` receives this state together
    // with `checked` and `error` to update them.
    val checking = remember { mutableStateOf(false) }
    // An edited place keeps its id, so saving replaces it. For a new place, each call draws a
    // fresh random UUID, so a "Test" and a later "Save" build drafts with different ids.
    fun draft() = NetworkLocations.draft(editing?.id ?: UUID.randomUUID().toString(), protocol.value, host.value, port.value,
        user.value, password.value, share.value, name.value, start.value)
    // Clears the last success text. On `Invalid`, the reason is shown and `block` never runs, so
    // no test or save starts from bad input. On `Ok`, the error is cleared first.
    fun withDraft(block: (NetworkLocation) -> Unit) {
        checked.value = ""
        when (val d = draft()) {
            is NetworkDraft.Invalid -> error.value = d.reason
            is NetworkDraft.Ok -> { error.value = ""; block(d.location) }
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("share_form")) {
        Row {
            // The chosen protocol is drawn as a filled button and the other as an outlined one.
            // Switching keeps every field's text, including a share name typed while on SMB.
            for (p in listOf("smb", "ftp")) {
                val pick = { protocol.value = p }
                val modifier = Modifier.padding(end = 8.dp).testTag("share_$p")
                if (protocol.value == p) Button(pick, modifier) { Text(p.uppercase()) } else OutlinedButton(pick, modifier) { Text(p.uppercase()) }
            }
        }
        Field(host, "Server address", "share_host")
        // The label shows the default port of the currently chosen protocol, so it changes as the
        // protocol buttons are pressed.
        Field(port, "Port (blank: ${NetworkLocations.defaultPort(protocol.value)})", "share_port")
        // Hidden for FTP, but `draft()` still passes `share.value` through.
        if (protocol.value == "smb") Field(share, "Share name", "share_share")
        Field(user, "User name (blank: guest)", "share_user")
        Field(password, "Password", "share_password", secret = true)
        Field(start, "Start folder (optional)", "share_start")
        Field(name, "Name (optional)", "share_name")
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // `checking` is set before the launch, so the button is disabled from the next frame
            // until `checkShare` changes it back.
            OutlinedButton(onClick = {
                withDraft { loc -> checking.value = true; scope.launch { checkShare(container, loc, checked, error, checking) } }
            }, enabled = !checking.value, modifier = Modifier.testTag("share_test")) { Text("Test") }
            Spacer(Modifier.width(8.dp))
            // The form closes only when `saveShare` calls the callback, so a save that never calls
            // it leaves the form open.
            Button(onClick = { withDraft { loc -> scope.launch { saveShare(container, loc) { onDone() } } } },
                modifier = Modifier.testTag("share_save")) { Text("Save") }
            // Closes without saving, and the typed values are lost with the form's remembered
            // state.
            TextButton(onClick = onDone) { Text("Cancel") }
        }
        // Success and error texts can both show if each was set by a different action.
        if (checked.value.isNotEmpty()) Text(checked.value, color = AppColors.ready, modifier = Modifier.testTag("share_checked"))
        if (error.value.isNotEmpty()) Text(error.value, color = AppColors.error, modifier = Modifier.testTag("share_error"))
    }
}

/**
 * A single-line text field bound both ways to `state`. With `secret`, the text is drawn masked but
 * stored unchanged.
 */
@Composable
private fun Field(state: MutableState<String>, label: String, tag: String, secret: Boolean = false) {
    OutlinedTextField(
        state.value, { state.value = it }, Modifier.fillMaxWidth().padding(top = 6.dp).testTag(tag),
        label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
    )
}

/** A place's folder at [path]: folders open, a file plays (for everyone in a room) with the subtitles beside it. */
@Composable
private fun ShareBrowser(container: AppContainer, share: NetworkLocation, path: MutableState<String>) {
    val scope = rememberCoroutineScope()
    // `null` means the listing has not arrived, which shows "Loading…".
    val entries = remember { mutableStateOf<List<NetworkEntry>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on the place and the folder, so opening a folder cancels any listing still running and
    // starts a new one. Both states are cleared first so the old folder's rows do not linger.
    LaunchedEffect(share, path.value) {
        entries.value = null
        error.value = null
        // `runCatching` also catches `CancellationException`. The failure branch rethrows it so
        // that a listing cancelled by a folder change stops quietly instead of showing an error.
        runCatching { container.shares.list(share.id, path.value) }
            .onSuccess { entries.value = sortEntries(it) }
            .onFailure { if (it is CancellationException) throw it; error.value = it.shareProblem(share) }
    }
    val list = entries.value
    when {
        // An error wins over any rows. A failed play also lands here and replaces the listing
        // until the folder or place changes and the effect clears it.
        error.value != null -> EmptyMessage(error.value!!)
        list == null -> EmptyMessage("Loading…")
        list.isEmpty() -> EmptyMessage("This folder is empty")
        else -> LazyColumn(Modifier.fillMaxSize()) {
            // Opening a folder only writes `path`, and the effect above does the fetch. Playing
            // opens the file through the shares store, then hands it to the playlist, telling it
            // whether a sync room is active.
            val item = ShareBrowserItem(list, path.value, onOpenFolder = { path.value = it }, onPlay = { uri ->
                scope.launch {
                    runCatching { container.shares.openForPlayback(uri) }
                        .onSuccess { container.playlist.playOpenedShare(it, container.sync.isActive()) }
                        .onFailure { error.value = it.shareProblem(share) }
                }
            }, share = share)
            // Rows have no key, so they are matched by position. This is fine because the list is
            // replaced wholesale on each fetch.
            items(list.size) { item(this, it) }
        }
    }
}

/** Folders first, then files, each by name. */
fun sortEntries(entries: List<NetworkEntry>): List<NetworkEntry> =
    entries.sortedWith(compareByDescending<NetworkEntry> { it.directory }.thenBy { it.name.lowercase() })

/** What went wrong reaching [location], in words for the user. */
fun Throwable.shareProblem(location: NetworkLocation): String {
    // A null message is treated as empty. The checks run in order and the first match wins: login
    // refusal, missing SMB share, refused connection, any other non-blank message as given, and
    // finally a generic "Couldn't reach".
    val text = message.orEmpty()
    return when {
        "STATUS_LOGON_FAILURE" in text || "login failed" in text.lowercase() || "Login incorrect" in text ->
            "${location.host} refused the user name or password"
        "STATUS_BAD_NETWORK_NAME" in text -> "${location.host} has no share called ${location.share}"
        // A `ConnectException` with a blank message still gets the address text rather than
        // falling to the generic branch.
        this is java.net.ConnectException || "Connection refused" in text -> "Couldn't reach ${shareAddress(location)}"
        text.isNotBlank() -> text
        else -> "Couldn't reach ${shareAddress(location)}"
    }
}

/** "smb://nas/media" or "ftp://nas:2121". */
fun shareAddress(location: NetworkLocation): String {
    val port = if (location.port == NetworkLocations.defaultPort(location.protocol)) "" else ":${location.port}"
    // A share is appended only for SMB, and only when one is set.
    val share = if (location.protocol == "smb" && location.share.isNotEmpty()) "/${location.share}" else ""
    return "${location.protocol}://${location.host}$port$share"
}

/** "700 KB", "1.4 GB". */
fun formatSize(bytes: Long): String = when {
    // A negative size gives an empty string.
    bytes < 0 -> ""
    bytes < 1024 -> "$bytes B"
    // Integer division truncates, so 716800 bytes gives "700 KB" and 1048575 bytes gives "1023
    // KB".
    bytes < 1024L * 1024 -> "${bytes / 1024} KB"
    // `Locale.ROOT` keeps the decimal point a dot on every device locale. For example, 1572864
    // bytes gives "1.5 MB", and 1500000000 bytes falls to the GB branch as "1.4 GB".
    bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(java.util.Locale.ROOT, bytes / 1048576.0)
    else -> "%.1f GB".format(java.util.Locale.ROOT, bytes / 1073741824.0)
}

/** Back in the shares screen: the form closes, then the folder goes up, then the place closes, then the screen. */
internal fun back(open: NetworkLocation, nav: Navigator, editing: MutableState<String?>, path: MutableState<String>, openId: MutableState<String?>) {
    // Each call undoes one level, so repeated back presses walk from form to folder to place to
    // the previous screen.
    when {
        editing.value != null -> editing.value = null
        // Goes up one folder while above the start folder, so "media/films/2020" with start
        // "/media/" becomes "media/films". With no slash left, `substringBeforeLast` returns "",
        // which is the root. At the start folder itself, back closes the place instead.
        path.value.isNotEmpty() && path.value != open.startPath.trim('/') -> path.value = path.value.substringBeforeLast('/', "")
        openId.value != null -> openId.value = null
        else -> nav.back()
    }
}

/** A ring around an element while it has the keyboard focus. */
fun Modifier.focusRing(shape: Shape = RoundedCornerShape(8.dp)): Modifier = composed {
    // `composed` gives every element that uses the modifier its own remembered focus flag.
    val focused = remember { mutableStateOf(false) }
    val ring = AppColors.accent
    // `onFocusChanged` reports the focus of focus targets placed after it, so the ring must come
    // before whatever makes the element focusable. The border is always drawn, in transparent when
    // not focused.
    onFocusChanged { focused.value = it.isFocused }
        .border(BorderStroke(2.dp, if (focused.value) ring else Color.Transparent), shape)
}

/** A card with an icon, a title, a second line and something at its end. */
@Composable
fun HomeCard(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit, modifier: Modifier = Modifier, trailing: @Composable RowScope.() -> Unit = {}) {
    // The card's `onClick` makes the whole card the tap target.
    Card(onClick = onClick, modifier = modifier, colors = CardDefaults.cardColors(containerColor = AppColors.surface)) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = AppColors.accent)
            // The text column takes the leftover width, so `trailing` stays at the end and long
            // titles wrap instead of pushing it out.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
            }
            trailing()
        }
    }
}

/**
 * The description includes the place's name, so accessibility services and tests can tell each
 * row's edit icon apart.
 */
@Composable
fun ShareEditIcon(share: NetworkLocation) = Icon(Icons.Filled.Edit, "Edit ${share.name}")

/**
 * Named per place like the edit icon and tinted in the error colour to mark removal.
 */
@Composable
fun ShareRemoveIcon(share: NetworkLocation) = Icon(Icons.Filled.Delete, "Remove ${share.name}", tint = AppColors.error)
