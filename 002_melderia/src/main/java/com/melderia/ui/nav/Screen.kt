package com.melderia.ui.nav

import com.melderia.media.MediaItem
import com.melderia.ui.mobile.SettingsCategory

/** The screens the app can show; a [Navigator] keeps them on a back stack. */
sealed interface Screen {
    data object Home : Screen
    data class Library(val focusKey: String? = null) : Screen
    data class Search(val query: String = "") : Screen
    /** A library, series, season or folder of a media server. */
    data class Browse(val item: MediaItem) : Screen
    data object WhatsNew : Screen
    data object Player : Screen
    data object Room : Screen
    data object SyncplayConnect : Screen
    data object Servers : Screen
    data object NetworkShares : Screen
    data object LocalFiles : Screen
    data object AnimeLists : Screen
    data object Mal : Screen
    data object MalLogin : Screen
    data object AniList : Screen
    data object AniListLogin : Screen
    data object Settings : Screen
    data class SettingsSection(val category: SettingsCategory) : Screen
}
