/*
 * Holds the switch for short labels under the player's and playlist icons, plus the title and note
 * texts for a handful of settings. The switch is a composition local that defaults to on.
 * appIconLabels reads the current iconLabels value from the container's settings. It does this
 * through lifecycle-aware collection, so callers recompose when the setting changes.
 */
package com.melderia.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.melderia.AppContainer

/** Short labels under the player's and playlist actions, next to their icons. Off shows the icons
 *  alone. */
val LocalIconLabels = staticCompositionLocalOf { true }

/**
 * Title and note for the icon-label switch, whose value the composition local above carries.
 */
const val ICON_LABELS_TITLE = "Labels under icons"
const val ICON_LABELS_NOTE = "A short name under the player's buttons, the menu tabs and the playlist tools. Off shows only the icons."

const val PLAYBACK_DETAILS_TITLE = "Show playback details"
const val PLAYBACK_DETAILS_NOTE = "Under the seek bar: the video's picture size, codec, frame rate and hardware decoder"

const val DEBUG_MODE_TITLE = "Debug mode"
/**
 * The text is joined from several literals, so each piece but the last needs its trailing space or
 * the words run together.
 */
const val DEBUG_MODE_NOTE =
    "Shows a panel over the video with the player's state, its video and audio outputs and the " +
    "player's log. Turn it on, play the file that misbehaves, then save " +
    "the report here"
const val DEBUG_SAVE_TITLE = "Save debug report"
const val DEBUG_SAVE_NOTE =
    "Writes the panel and the whole log to a text file in Download/MeldeRia, ready to attach " +
    "to a GitHub issue. Links' keys and tokens are removed"

/** The switch, read from the container's settings. */
@Composable
fun appIconLabels(container: AppContainer): Boolean =
    container.settings.collectAsStateWithLifecycle().value.iconLabels
