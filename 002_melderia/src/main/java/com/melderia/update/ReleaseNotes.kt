/*
 * Holds the app's release history as one fixed in-memory list of cards, each pairing a version
 * string and date with short notes, and looks up the card for a given version. The lookup parses
 * the requested version and each card's version with AppVersions.parse, then compares the two part
 * by part as numbers, treating missing trailing parts as zero. Cards are scanned in list order, so
 * the first card whose version matches wins. A card whose own version can't be parsed never
 * matches, and it doesn't stop the scan. The list is built once, when the object is first used,
 * and nothing changes it afterwards.
 */
package com.melderia.update

/**
 * What's new in each release, one card per version, in newest-first order.
 */
object ReleaseNotes {
    /**
     * The card for [version], or null when it ships none or [version] can't be
     * parsed. Versions compare by their numeric parts, missing parts counting
     * as zero.
     */
    fun of(version: String): ReleaseNote? {
        // The requested version is parsed once, before the scan, and reused for every card. If it
        // can't be parsed, the function returns null straight away without looking at any card.
        // That is why an unparseable input and a version with no card give the same null result.
        val wanted = AppVersions.parse(version) ?: return null
        // firstOrNull walks the cards in list order and stops at the first one for which the
        // lambda returns true. If two cards ever had equal versions, the earlier card would be
        // returned. The labelled return@firstOrNull false rejects only the card whose version
        // failed to parse, and the scan moves on to the next card. firstOrNull is inline, so a
        // bare return inside this lambda would try to return from of itself rather than skip that
        // one card.
        return all.firstOrNull { note ->
            val v = AppVersions.parse(note.version) ?: return@firstOrNull false
            // n is the longer of the two part counts, so that the all check below looks at every
            // part either side has. getOrElse supplies 0 for any index past the end of the shorter
            // list. If parse gives [3, 0] for "3.0" and [3, 0, 0] for "3.0.0", then n is 3, and
            // index 2 compares 0 with the padded 0, so "3.0" finds the 3.0.0 card. Against
            // "3.0.1", index 2 compares 1 with 0, so that card is skipped. If both parsed lists
            // were empty, n would be 0, the range would be empty, and all would return true, so
            // the first card in that state would match.
            val n = maxOf(v.size, wanted.size)
            (0 until n).all { v.getOrElse(it) { 0 } == wanted.getOrElse(it) { 0 } }
        }
    }

    /** Newest first. */
    val all: List<ReleaseNote> = listOf(
        ReleaseNote(
            version = "3.0.8",
            date = "2026-11-18",
            items = listOf(
                "Desktop picture-in-picture follows the cursor across monitors with different resolutions and scales, and keeps its size on the screen.",
            ),
        ),
        ReleaseNote(
            version = "3.0.7",
            date = "2026-11-13",
            items = listOf(
                "Voice chat audio quality: restore clear voice processing pipeline, resolve audio stuttering, clipping, volume pumping, and playback buffer truncation.",
            ),
        ),
        ReleaseNote(
            version = "3.0.6",
            date = "2026-11-12",
            items = listOf(
                "Voice chat: smart auto-connect waits for someone else to enter an empty room before connecting to voice, with a settings toggle.",
            ),
        ),
        ReleaseNote(
            version = "3.0.5",
            date = "2026-11-12",
            items = listOf(
                "Voice settings: default 128 kbps bitrate dropdown, stereo on by default, unified noise suppression dropdown (Off, Standard, AI DeepFilterNet), and instant word-onset pickup.",
            ),
        ),
        ReleaseNote(
            version = "3.0.4",
            date = "2026-11-12",
            items = listOf(
                "Modern segmented tab bar for Room, Playlist, Chat, and MAL with animated pill selection, crisp vector icons, and optically centered unread badges.",
            ),
        ),
        ReleaseNote(
            version = "3.0.3",
            date = "2026-11-11",
            items = listOf(
                "Desktop playback stays smooth: the player UI no longer rebuilds on every frame, video frames are read back without stalling the GPU, and the audio spectrum runs only for audio files, at a smaller size on weak machines. Chat text can be selected and copied on desktop, and links in messages open in the browser. The mic test uses the same lobby voice chain as a call, without the relay noise filter or a fake packet-loss hint, so the voice stays natural.",
            ),
        ),
        ReleaseNote(
            version = "3.0.2",
            date = "2026-11-11",
            items = listOf(
                "Audio-only files on Android phones, tablets and TV use the same live spectrum as desktop.",
            ),
        ),
        ReleaseNote(
            version = "3.0.1",
            date = "2026-11-10",
            items = listOf(
                // Audio-only playback.
                "Audio-only files show a spectrum visualizer (real audio on desktop and web; animated fallback with cover art on Android and TV) instead of a black frame. Video playback is unchanged.",
            ),
        ),
        ReleaseNote(
            version = "3.0.0",
            date = "2026-11-09",
            items = listOf(
                "Discord lobby voice on desktop now cancels echo and levels the mic, and an optional AI noise suppressor replaces the regular one instead of stacking on it. Lobby voice can use up to 128 kbps and stereo; the Syncplay relay is unchanged. Desktop playback is louder and limited once, the home screen is the new layout, and the in-app Windows update from 2.9.9 installs in place even when the install folder name has spaces.",
            ),
        ),
        ReleaseNote(
            version = "2.9.9",
            date = "2026-11-09",
            items = listOf(
                "Discord lobby voice follows the mic and speaker you pick, including live changes and unplugs, and encodes at Discord's 48 kHz mono 64 kbps with one noise processor instead of a second gate stacked on top. Mic volume stays inside Discord's 0–100% so it does not clip, speaker and per-person volume use Discord's 0–200%, and mute or deafen cuts the mic immediately. On phones, voice loudness is no longer the video volume. Krisp is not included; Android uses the system's echo cancellation, noise suppression, and automatic gain.",
            ),
        ),
        ReleaseNote(
            version = "2.9.8",
            date = "2026-11-07",
            items = listOf(
                "Desktop updates name the step that failed and the error that step reported, including after the app closes. The details can be copied. Windows installer arguments stay one argument when the install folder has spaces. The seek bar marks each chapter in the file on desktop, Android and the browser, and hovering, dragging or the open TV controls show that chapter's name. The browser player uses the container's length when a stream does not report one, so playback is not cut off at the start.",
            ),
        ),
        ReleaseNote(
            version = "2.9.7",
            date = "2026-11-06",
            items = listOf(
                "Discord lobby voice and audio: the room media session stays connected together with Discord lobby capture and playback, so mute, transmit, and who is speaking stay in sync.",
            ),
        ),
        ReleaseNote(
            version = "2.9.6",
            date = "2026-11-05",
            items = listOf(
                // Discord Application Lobby voice chat integration.
                "Discord Application Lobby voice chat integration: rooms connect to private Discord voice sessions with Krisp noise reduction, provisional guest access, and direct signaling.",
            ),
        ),
        ReleaseNote(
            version = "2.9.5",
            date = "2026-11-04",
            items = listOf(
                // Encoding + the file save/load row.
                "Chat and playlist names with characters like · and … no longer turn into garbled text (Syncplay lines are read as UTF-8). Desktop: the playlist panel's Save playlist and Load playlist buttons get their own row with single-line labels instead of being squeezed one letter per line.",
            ),
        ),
        ReleaseNote(
            version = "2.9.4",
            date = "2026-11-03",
            items = listOf(
                // Android TV playlist-missing recovery.
                "Android TV: a playlist file that wasn't found has a Search again button, focused for the remote, also on the empty player; reopening the player looks again for it.",
            ),
        ),
        ReleaseNote(
            version = "2.9.3",
            date = "2026-11-03",
            items = listOf(
                // 2.9.3 - playlist layout, playlist files, window chrome.
                "Playlist row layout; in-app save/load playlists; desktop video right-click pause and click-drag to move the window.",
            ),
        ),
        ReleaseNote(
            version = "2.9.2",
            date = "2026-11-03",
            items = listOf(
                // 2.9.2 - HTTPS-first Jellyfin (supersedes 2.9.1).
                "Prefer HTTPS for Jellyfin: keep saved https:// URLs, fall back to http:// only for the live session after a plain-HTTP SSL handshake error, and retry HTTPS on each reconnect (migrates 2.9.1 http rewrites via a preferHttps flag).",
            ),
        ),
        ReleaseNote(
            version = "2.9.1",
            date = "2026-11-03",
            items = listOf(
                // 2.9.1 - Jellyfin TLS fallback.
                "When a saved Jellyfin server uses https:// on a port that only speaks plain HTTP (for example NoireServerTV HTTP 8999 vs HTTPS 9090), retry over http:// on the same host and port and update that saved entry so libraries load again.",
            ),
        ),
        ReleaseNote(
            version = "2.9.0",
            date = "2026-11-02",
            items = listOf(
                "Voice: Syncplay-connection mux (0x1E framing / binary /yarmiplay/ws) with legacy /yarmiplay/voice and 9000 fallback; shows \"voice disabled on this server\" when the host turns voice off; receiving-audio diagnostic. Always prefer a local media-folder match over Jellyfin/Plex. Desktop: playlist panel polish, auto-copy hwdec, capped readback, Low-end performance option.",
            ),
        ),
        ReleaseNote(
            version = "2.8.9",
            date = "2026-11-02",
            items = listOf(
                "Windows: clearer self-update errors with installer exit codes, more reliable waits/unblock, and copy retries. Voice: instant mic mute, activity ring on the Mic button, and a side list of people currently heard that clears the moment their audio stops (nothing when idle).",
            ),
        ),
        ReleaseNote(
            version = "2.8.8",
            date = "2026-11-02",
            items = listOf(
                "Desktop: fix player layout when entering fullscreen with F so the video and controls fill the window. Voice: ship join/leave/mic cue sounds on desktop and show when the mic is muted while playing.",
            ),
        ),
        ReleaseNote(
            version = "2.8.7",
            date = "2026-11-01",
            items = listOf(
                "Jellyfin: keep separate saved entries for the same server at different addresses (e.g. LAN and remote URL) instead of replacing one with the other.",
            ),
        ),
        ReleaseNote(
            version = "2.8.6",
            date = "2026-10-30",
            items = listOf(
                "Empty playlist: clear the shared room playlist from phone, tablet, TV, desktop, and web after a short confirmation.",
            ),
        ),
        ReleaseNote(
            version = "2.8.5",
            date = "2026-10-28",
            items = listOf(
                "Android TV player: Menus is icon-only with no pill background; D-pad focus and accessibility label unchanged.",
            ),
        ),
        ReleaseNote(
            version = "2.8.4",
            date = "2026-10-28",
            items = listOf(
                "Player controls: icon-only Ready (check circle) and Join/Leave voice (headset), matching Mic size on phone, tablet, TV, desktop, and web. Room tab keeps text labels.",
            ),
        ),
        ReleaseNote(
            version = "2.8.3",
            date = "2026-10-26",
            items = listOf(
                "Portrait volume/screenshot/Menus on one row; smoother Android mic (streaming resampler, Opus VOIP/FEC, jitter buffer); noise suppression with Voice setting (default on).",
            ),
        ),
        ReleaseNote(
            version = "2.8.2",
            date = "2026-10-26",
            items = listOf(
                "Phone and tablet: give the player Mic a 48dp touch target beside Ready, and fix portrait so Menus and sheet controls are not clipped off-screen.",
            ),
        ),
        ReleaseNote(
            version = "2.8.1",
            date = "2026-10-26",
            items = listOf(
                "Restore desktop player sheet buttons (playlist, room, chat, audio, subtitles, video, MyAnimeList) that 2.8.0 wrongly replaced with Menus; Menus stays phone/tablet only. Keep Mic beside Ready, Ctrl+M, status mic, and Voice settings.",
            ),
        ),
        ReleaseNote(
            version = "2.8.0",
            date = "2026-10-26",
            items = listOf(
                "Fix Android phone mic garble (resample hardware rate to 48 kHz Opus), TV remote mic capture and hold-to-talk, Voice settings section with Enable voice and auto-mute, Ctrl+M mic shortcut on desktop/web, mic live in status cluster.",
            ),
        ),
        ReleaseNote(
            version = "2.7.9",
            date = "2026-10-25",
            items = listOf(
                "Phone and tablet voice match TV: one-tap mic in the player, capture and the microphone foreground-service type only while the mic is live so the privacy indicator clears when muted.",
            ),
        ),
        ReleaseNote(
            version = "2.7.8",
            date = "2026-10-25",
            items = listOf(
                "Stop holding the mic while muted (privacy indicator), fix voice audio playback routing and open-mic permission, and restore the Android playback notification when voice is connected without mic permission.",
            ),
        ),
        ReleaseNote(
            version = "2.7.7",
            date = "2026-10-25",
            items = listOf(
                "Ask for microphone permission when you tap Mic, Join voice after Leave (with Auto-join voice setting), and make skip listening cancel reliably when the file changes.",
            ),
        ),
        ReleaseNote(
            version = "2.7.6",
            date = "2026-10-25",
            items = listOf(
                "The picture-in-picture pause button on Android pauses playback.",
            ),
        ),
        ReleaseNote(
            version = "2.7.5",
            date = "2026-10-25",
            items = listOf(
                "The Google Play build is shrunk, obfuscated and optimized. Debug builds stay readable.",
            ),
        ),
        ReleaseNote(
            version = "2.7.4",
            date = "2026-10-25",
            items = listOf(
                "The Windows installer is one branded window, and launch updates on Windows use it.",
            ),
        ),
        ReleaseNote(
            version = "2.7.3",
            date = "2026-10-25",
            items = listOf(
                "Google Play crash reports now include native debug symbols and the deobfuscation file.",
            ),
        ),
        ReleaseNote(
            version = "2.7.2",
            date = "2026-10-24",
            items = listOf(
                "Fix Windows in-app updates: version.json offers the MSI again so 2.6.x and 2.7.0 can install the update; setup.exe uses jpackage /quiet when an .exe URL is used. Download page stays Store, setup.exe, portable zip.",
            ),
        ),
        ReleaseNote(
            version = "2.7.1",
            date = "2026-10-24",
            items = listOf(
                "Windows branded setup.exe on the GitHub release and download page (jpackage Exe), alongside the MSI, portable zip, macOS dmg and Linux deb.",
            ),
        ),
        ReleaseNote(
            version = "2.7.0",
            date = "2026-10-24",
            items = listOf(
                "Voice chat in Syncplay rooms on YarmiplayServerTV: Opus through the server, mute and volume per person, tap-to-talk on TV, mic and speaker pickers on every platform, and a new Windows installer.",
            ),
        ),
        ReleaseNote(
            version = "2.6.3",
            date = "2026-10-23",
            items = listOf(
                "On TV, returning to the Jellyfin library restores focus to the opened title, focused Saved/Recent room buttons are no longer clipped, Left/Right on a MyAnimeList show's buttons stays on that show, and Continue watching / Recently added use a vertical library-style grid. On phones and tablets, the launcher icon artwork is a little smaller.",
            ),
        ),
        ReleaseNote(
            version = "2.6.2",
            date = "2026-10-23",
            items = listOf(
                "On TV, the Jellyfin library grid shows more titles per row, keeps two rows on screen, and scrolls the focused poster fully into view.",
            ),
        ),
        ReleaseNote(
            version = "2.6.1",
            date = "2026-10-22",
            items = listOf(
                "The icon beside the app's name is a little smaller, and it no longer has a light edge.",
            ),
        ),
        ReleaseNote(
            version = "2.6.0",
            date = "2026-10-22",
            items = listOf(
                "The seek bar shows a picture of the moment you're pointing at, whether the video is on this device, on Jellyfin or Plex, or shared through the room. Subtitle files beside a video are loaded, and you can open one or drop it on the window. The icon beside the app's name is larger and keeps its background on every theme.",
            ),
        ),
        ReleaseNote(
            version = "2.5.9",
            date = "2026-10-21",
            items = listOf(
                "Scrolling through shows on TV stays in the same column. Library tiles on TV are smaller.",
            ),
        ),
        ReleaseNote(
            version = "2.5.8",
            date = "2026-10-21",
            items = listOf(
                "A season's episodes can be added to the playlist at once.",
            ),
        ),
        ReleaseNote(
            version = "2.5.7",
            date = "2026-10-21",
            items = listOf(
                "Grass uses the leaf green.",
            ),
        ),
        ReleaseNote(
            version = "2.5.6",
            date = "2026-10-21",
            items = listOf(
                "Downloads leave out unused icons. Appearance adds Ember, Grass, Sky, and Snow.",
            ),
        ),
        ReleaseNote(
            version = "2.5.5",
            date = "2026-10-20",
            items = listOf(
                "On desktop, arrow-key seeking no longer opens the player controls overlay.",
            ),
        ),
        ReleaseNote(
            version = "2.5.4",
            date = "2026-10-20",
            items = listOf(
                "Align the MyAnimeList Search button with the search field on Android TV.",
            ),
        ),
        ReleaseNote(
            version = "2.5.3",
            date = "2026-10-20",
            items = listOf(
                // 2.5.3 - Android TV player menu usability.
                "On Android TV, player adjustment menus use the app theme and work with the remote, and Dismiss on the file-not-found card can be focused, activated with OK, and closed with Back.",
            ),
        ),
        ReleaseNote(
            version = "2.5.2",
            date = "2026-10-20",
            items = listOf(
                // 2.5.2 - player menu values and resets.
                "Player menus show each adjustment with its current value and its own reset: subtitle size, timing and placement, audio timing, speed, zoom, picture, aspect, loop and filters.",
            ),
        ),
        ReleaseNote(
            version = "2.5.1",
            date = "2026-10-20",
            items = listOf(
                "Updates started from inside the app show download progress, and installation progress too: Windows shows the installer while it finishes, and Android shows progress while the update is handed over. The update window before the app opens uses the current icon.",
            ),
        ),
        ReleaseNote(
            version = "2.5.0",
            date = "2026-10-20",
            items = listOf(
                "Playback keys match mpv: speed, chapters, subtitle timing and size, picture adjustments, and Ctrl+Backspace to reset them. Page Up and Page Down go to the next or previous playlist entry when the file has no further chapter. Subtitle size is G and Shift+F; z and Z shift subtitle timing.",
            ),
        ),
        ReleaseNote(
            version = "2.4.6",
            date = "2026-10-20",
            items = listOf(
                "Adopt flat app icon with bold 70% hero play prism and zero margin across all platforms.",
            ),
        ),
        ReleaseNote(
            version = "2.4.5",
            date = "2026-10-19",
            items = listOf(
                "Make subtitles smaller or larger from the subtitle menu, or with z and Z, the same keys mpv uses.",
            ),
        ),
        ReleaseNote(
            version = "2.4.4",
            date = "2026-10-19",
            items = listOf(
                "The app icon fills its slot. A transparent margin around the tile made it look smaller than other icons.",
            ),
        ),
        ReleaseNote(
            version = "2.4.3",
            date = "2026-10-19",
            items = listOf(
                "On desktop, display Continue Watching and Recently Added media in wrapped rows instead of scrolling horizontally to the right.",
            ),
        ),
        ReleaseNote(
            version = "2.4.2",
            date = "2026-10-19",
            items = listOf(
                "Simplify app icon across all platforms: enlarge 3D faceted play prism and streamline glowing cyan orbital sync loop without outer wireframe TV clutter for optimal glanceability on mobile home screens and folders.",
            ),
        ),
        ReleaseNote(
            version = "2.4.1",
            date = "2026-10-19",
            items = listOf(
                "Deploy new 3D brand identity across all platforms: faceted play prism with widescreen cinema TV horizon and orbital sync, update Microsoft Store assets and banners, and fix launcher banner typography spacing.",
            ),
        ),
        ReleaseNote(
            version = "2.4.0",
            date = "2026-10-19",
            items = listOf(
                "On TV, accurately detect available updates and launch Google Play Store ready to update, scale down device key action button in room view, and allow independent room and player access.",
            ),
        ),
        ReleaseNote(
            version = "2.3.9",
            date = "2026-10-18",
            items = listOf(
                "Improve Android playback notification with full interactive seekbar, previous, play/pause, next, and exit controls via MediaSession.",
            ),
        ),
        ReleaseNote(
            version = "2.3.8",
            date = "2026-10-17",
            items = listOf(
                "Add a setting on TV to control in-player menu scaling with a smaller default size.",
            ),
        ),
        ReleaseNote(
            version = "2.3.7",
            date = "2026-10-17",
            items = listOf(
                "Improve portrait player: clean video overlay, dedicated room status card with repositioned ready button, and expandable full video title.",
            ),
        ),
        ReleaseNote(
            version = "2.3.6",
            date = "2026-10-17",
            items = listOf(
                "Improve the portrait video player layout, controls, and fullscreen toggle on Android phones and tablets.",
            ),
        ),
        ReleaseNote(
            version = "2.3.5",
            date = "2026-10-17",
            items = listOf(
                "Return the desktop main window to menus when entering picture-in-picture so you can browse freely while watching.",
            ),
        ),
        ReleaseNote(
            version = "2.3.4",
            date = "2026-10-17",
            items = listOf(
                "Prefer streaming larger complete files from peers when a local copy is smaller or incomplete, and prevent uninitiated player jumps from skipping the room.",
            ),
        ),
        ReleaseNote(
            version = "2.3.3",
            date = "2026-10-17",
            items = listOf(
                "Keep relayed files downloading in the background until complete (including while paused) and move relay download status to the controls bar once the video is open",
            ),
        ),
        ReleaseNote(
            version = "2.3.2",
            date = "2026-10-16",
            items = listOf(
                "Prevent seeker resetting to 0 on reconnection, restore dropped media streams, and test stability fixes.",
            ),
        ),
        ReleaseNote(
            version = "2.3.1",
            date = "2026-10-16",
            items = listOf(
                "Fix playback position resetting to 0 when disconnected and reconnecting, and restore unloaded media streams automatically upon reconnection.",
            ),
        ),
        ReleaseNote(
            version = "2.3.0",
            date = "2026-10-16",
            items = listOf(
                "Add exit option on the home menu for all devices. Add full exit button on PiP and player on TV. Add toggles for auto PiP and staying connected in background on Android (off by default on TV, on by default on phones and tablets). Add exit button to playback notification on mobile.",
            ),
        ),
        ReleaseNote(
            version = "2.2.9",
            date = "2026-10-16",
            items = listOf(
                "Fix desktop skip opening/ending button layout so it stays static in one place without moving or stretching during countdown.",
            ),
        ),
        ReleaseNote(
            version = "2.2.8",
            date = "2026-10-16",
            items = listOf(
                "Improved Save and Saved Playlists layout on mobile portrait. Added exit action to playback notification and in-app quit option to allow shutting down the background service.",
            ),
        ),
        ReleaseNote(
            version = "2.2.7",
            date = "2026-10-15",
            items = listOf(
                "Fix desktop player sidebar visibility and Android picture-in-picture transition stability.",
            ),
        ),
        ReleaseNote(
            version = "2.2.6",
            date = "2026-10-15",
            items = listOf(
                "Fix background playback service lifecycle and test stability.",
            ),
        ),
        ReleaseNote(
            version = "2.2.5",
            date = "2026-10-15",
            items = listOf(
                "Fix Android picture-in-picture auto-enter transition stability and test isolation.",
            ),
        ),
        ReleaseNote(
            version = "2.2.4",
            date = "2026-10-15",
            items = listOf(
                "Fix desktop player fullscreen navbar visibility and improve mobile portrait controls.",
            ),
        ),
        ReleaseNote(
            version = "2.2.3",
            date = "2026-10-15",
            items = listOf(
                "Seamless orientation switching between portrait and landscape without video reload or black screens.",
            ),
        ),
        ReleaseNote(
            version = "2.2.2",
            date = "2026-10-15",
            items = listOf(
                "Portrait mode player layout improvements on Android: avoid camera hole cutout over video, full video title, bottom-anchored player controls, and bottom navigation bar.",
            ),
        ),
        ReleaseNote(
            version = "2.2.1",
            date = "2026-10-15",
            items = listOf(
                "Auto picture-in-picture when leaving the app on phones and tablets, stay connected when minimized with notification playback controls, and What's New section.",
            ),
        ),
        ReleaseNote(
            version = "2.2.0",
            date = "2026-10-15",
            items = listOf(
                "Music library support, persistent mini player, portrait player, and saved playlists.",
            ),
        ),
        ReleaseNote(
            version = "2.1.8",
            date = "2026-10-15",
            items = listOf(
                "Faster Jellyfin library browsing and search, chat draft retained across tabs, 2s auto-play after switching episode, 2s seek notifications, and saved seek positions.",
            ),
        ),
        ReleaseNote(
            version = "2.1.7",
            date = "2026-10-15",
            items = listOf(
                "Links can be added to the shared playlist on phones and tablets: the link button beside Sort A to Z opens a field for one or several links at once. On the computer, the shared playlist keeps up smoothly when checking for local files, and clicking a row selects it immediately.",
            ),
        ),
        ReleaseNote(
            version = "2.1.6",
            date = "2026-10-14",
            items = listOf(
                "A Jellyfin on HTTPS at home works when it's found on your network or typed by its address: the app uses the name on its certificate, and reaches it at home even when that name leads to your router. A YarmiplayServerTV host's shared Jellyfin keeps working at home after the app restarts, and older Android TVs accept its newer Let's Encrypt certificates. On TV, OK presses MyAnimeList's Allow button instead of jumping to the top of the page, the shared playlist shows whole names and keeps its Sort and Undo buttons usable, and the player's Ready and Menus buttons let the video show through. On the computer, the chat's new-message count is a proper circle.",
            ),
        ),
        ReleaseNote(
            version = "2.1.5",
            date = "2026-10-14",
            items = listOf(
                "New messages in a room's chat no longer pop up over the video; they wait in the chat. To see them over the video as they arrive, turn on Settings > Syncing > Chat on the video.",
            ),
        ),
        ReleaseNote(
            version = "2.1.4",
            date = "2026-10-14",
            items = listOf(
                "On a TV, the home screen's notice of a new version and Settings > Updates' Open Google Play button open MeldeRia's page in the Play Store on the TV, instead of starting the update in the background or showing a QR code for your phone.",
            ),
        ),
        ReleaseNote(
            version = "2.1.3",
            date = "2026-10-14",
            items = listOf(
                "On a computer, the room panel's count of new chat messages now sits beside the Chat tab's name in your theme's colour, instead of a small red dot over it.",
            ),
        ),
        ReleaseNote(
            version = "2.1.2",
            date = "2026-10-14",
            items = listOf(
                "The TV player's controls fit in one row again: a single Menus button opens the menu you used last, and the tabs at its top switch to the shared playlist, the room, the chat, audio, subtitles or MyAnimeList.",
            ),
        ),
        ReleaseNote(
            version = "2.1.1",
            date = "2026-10-14",
            items = listOf(
                "Fixes for TV. A Jellyfin server the YarmiplayServerTV host shares on the Syncplay port now lists and plays at home too, where the router can't reach its own address from inside. Signing in to MyAnimeList works with the remote: the arrows move a pointer over the page and OK clicks, which brings up the keyboard in a text field. The player's buttons scroll when they don't all fit, so none are cut off, and its panels are quicker to use: Up opens the one you used last, tabs at the top switch between them, and Back or Menu closes them straight back to the video.",
            ),
        ),
        ReleaseNote(
            version = "2.1.0",
            date = "2026-10-14",
            items = listOf(
                "MeldeRia in your web browser, with nothing to install: open tv.player.example/watch to join a room on a YarmiplayServerTV with HTTPS set up. It has its own player for MKV, MP4, AVI, TS and WebM with styled subtitles and DTS or AC-3 sound, plays from your device, Jellyfin and Plex or another viewer's copy through the server, skips openings and endings, and keeps MyAnimeList up to date, with the shared playlist, chat, saved rooms and themes as in the app.",
            ),
        ),
        ReleaseNote(
            version = "2.0.3",
            date = "2026-10-14",
            items = listOf(
                "The player follows your theme: its panels, sheets and buttons take the theme's colours, and what's written on the video (the title, the times, hints) is now white on see-through black, so it reads on any picture. The shared playlist shows each file's whole name instead of cutting it short.",
            ),
        ),
        ReleaseNote(
            version = "2.0.1",
            date = "2026-10-13",
            items = listOf(
                "Noire is now dark purple, matching NoireServerTV. The black and white theme is still there, renamed Monochrome.",
            ),
        ),
        ReleaseNote(
            version = "2.0.0",
            date = "2026-10-13",
            items = listOf(
                "Themes: choose Dark, Noire (true black and white, darkest on OLED screens), Light, or Match the system in Settings > Appearance, on phones, tablets, TV and computers. The whole app takes the new colours at once, title bar and system bars included, while the player stays dark over the video.",
            ),
        ),
        ReleaseNote(
            version = "1.9.9",
            date = "2026-10-13",
            items = listOf(
                "Sort A to Z in the shared playlist, on phones, tablets, TV and computers: alphabetical for everyone in the room, with episode 2 before episode 10, while the room stays on what it's playing. Undo puts the old order back, now on phones and TV too.",
            ),
        ),
        ReleaseNote(
            version = "1.9.8",
            date = "2026-10-13",
            items = listOf(
                "Find a show on the MyAnimeList screen and in the player's MyAnimeList panel: search MyAnimeList for any show, then add it to your list, change its status, score and episodes watched, or take it off your list.",
            ),
        ),
        ReleaseNote(
            version = "1.9.7",
            date = "2026-10-13",
            items = listOf(

                "In a room, pressing play right after switching to a video plays it: pressed while a stream is still opening, it plays once the video has loaded, and pressed just as the video appears, it's no longer paused again.",
            ),
        ),
        ReleaseNote(
            version = "1.9.6",
            date = "2026-10-13",
            items = listOf(
                // What's new in v1.9.6 - the Skip button gets a new look.
                "The Skip button stays in one place, just above the controls, whether they show or not, with a new look that matches the player.",
            ),
        ),
        ReleaseNote(
            version = "1.9.5",
            date = "2026-10-13",
            items = listOf(
                // What's new in v1.9.5 - openings found from the episode's sound.
                "Openings and endings found by listening when the file's chapters, your server's markers and AniSkip don't know them: the sound of an episode is compared with the episodes before and after it, and the song they share is skipped. Server episodes are listened to on Wi-Fi or Ethernet only unless you allow mobile data, and Settings > Playback can turn listening off.",
            ),
        ),
        ReleaseNote(
            version = "1.9.4",
            date = "2026-10-13",
            items = listOf(
                // What's new in v1.9.4 - a phone-sized join screen.
                "A roomier join screen on phones: the server gets the whole width with the port and TLS under it, the public servers wrap, and saved rooms show their whole address.",
            ),
        ),
        ReleaseNote(
            version = "1.9.3",
            date = "2026-10-13",
            items = listOf(
                // What's new in v1.9.3 - the next episode from your list,
                // settings categories, and screenshots of the video itself.
                "Play the next episode, or add it to the room's playlist, straight from your MyAnimeList list, with every episode you have one press away; Settings in categories on phones and TV too; and F6 for a screenshot without the subtitles on desktop.",
            ),
        ),
        ReleaseNote(
            version = "1.9.2",
            date = "2026-10-13",
            items = listOf(
                // What's new in v1.9.2 - finding endings itself, and the release-notes card.
                "Openings and endings found also from the file's chapters and your Jellyfin or Plex server's markers, and marked on the seek bar; the Android home screen says when there's a new version (also from Google Play); and a What's new card that highlights within its rounded corners.",
            ),
        ),
        ReleaseNote(
            version = "1.9.1",
            date = "2026-10-13",
            items = listOf(
                // What's new in v1.9.1 - the Windows and macOS title bar follows the app's theme.
                "Dark window title bars on Windows and macOS, matching the app's dark theme whatever the system's mode.",
            ),
        ),
        ReleaseNote(
            version = "1.9.0",
            date = "2026-10-13",
            items = listOf(
                // What's new in v1.9.0 - opening and ending skip, with a room setting shared by everyone in it.
                "Skip anime openings and endings: times from AniSkip for the episode MyAnimeList recognises (no account needed), a Skip button for 3 seconds as one starts, or automatic skipping as a room setting shared by everyone in the room on YarmiplayServerTV 1.7.3, remembered by saved rooms; watching alone, Settings decides.",
            ),
        ),
        ReleaseNote(
            version = "1.8.9",
            date = "2026-10-13",
            items = listOf(
                // What's new in v1.8.9 - a seek-bar preview, window links on desktop, MyAnimeList sign-in in the app, and a MyAnimeList update note.
                "A seek bar that shows the time you point at, with a picture of that moment for videos on your device; a desktop side list for the app's sections and home cards that show their text in full on desktop and TV; MyAnimeList sign-in inside the app on phones and tablets; a brief MyAnimeList update note in the corner; and video progress on the Windows taskbar.",
            ),
        ),
        ReleaseNote(
            version = "1.8.5",
            date = "2026-10-12",
            items = listOf(
                "Saved and recent rooms with quick switching and one-tap rejoining, automatic MyAnimeList season and part matching with a dedicated library screen, three-column room layout with full-height chat, in-app update installation, and What's new notes after each update.",
            ),
        ),
        ReleaseNote(
            version = "1.8.2",
            date = "2026-10-12",
            items = listOf(
                // What's new in v1.8.2 - the desktop update window while the app updates itself on launch.
                "A cleaner window while the desktop app updates itself on launch: the app's logo, the version and progress, and a quiet Skip for now (also Esc).",
            ),
        ),
        ReleaseNote(
            version = "1.8.1",
            date = "2026-10-12",
            items = listOf(
                // What's new in v1.8.1 - MyAnimeList switched on.
                "MyAnimeList is switched on in this build. Connect it from the new MyAnimeList card on the home screen, next to Syncplay, your media servers and the files on this device.",
            ),
        ),
        ReleaseNote(
            version = "1.8.0",
            date = "2026-10-12",
            items = listOf(
                // What's new in v1.8.0 - MyAnimeList sign-in and scoring, desktop picture-in-picture, server discovery, and dynamic DNS with TLS.
                "MyAnimeList: sign in and your list follows what you watch, even for shows numbered across seasons (with Undo), and rate shows or change their status from the player. Desktop picture-in-picture is now a floating window that keeps playing while you use the rest of the app (P, the button, or minimizing). The join form finds YarmiplayServerTVs on your network, and a DuckDNS server connects with TLS at home even without NAT loopback.",
            ),
        ),
        ReleaseNote(
            version = "1.7.6",
            date = "2026-10-12",
            items = listOf(
                // What's new in v1.7.6 - playlist navigation with prepared files, managed room creation fix.
                "Previous and next buttons in the player move the room's playlist (desktop: B/N and the media keys). While one entry plays, the next is looked up ahead of time, and when only another viewer has it, its start is fetched through the file relay, so moving on starts at once. A new operator password now shows as soon as the room is created.",
            ),
        ),
        ReleaseNote(
            version = "1.7.5",
            date = "2026-10-11",
            items = listOf(
                // What's new in v1.7.5 - managed room creation in the join form, copy buttons, tab order.
                "Create a managed room right from the join form; the room name and operator password each have their own copy button; the Room tab lists the shared playlist first, then chat, the people in the room, and last switching rooms.",
            ),
        ),
        ReleaseNote(
            version = "1.7.4",
            date = "2026-10-11",
            items = listOf(
                // What's new in v1.7.4 - Syncplay managed rooms and operators.
                "Syncplay managed rooms: create a room only its operators control, identify as an operator with its password (remembered per server and room), and follow the operators otherwise; operators can mark others ready.",
            ),
        ),
        ReleaseNote(
            version = "1.7.3",
            date = "2026-10-11",
            items = listOf(
                "Picture-in-picture: leaving the app while a video plays on Android (phones, tablets and TVs that support it) keeps it playing in sync in a small window, and the desktop app has a picture-in-picture window (P, or minimizing) that stays on top while you use the rest of the app.",
                "MyAnimeList: your list follows what you watch, including shows numbered across seasons, with Undo, ratings and status from the player.",
            ),
        ),
        ReleaseNote(
            version = "1.7.2",
            date = "2026-10-11",
            items = listOf(
                // What's new in v1.7.2 - a player tab without the room panel,
                // preview frames in the player's file picker, a thin seek bar
                // and a volume slider on the TV.
                "A Player tab on phones, tablets and desktop that opens the player from any screen, preview frames for the videos in Files on this device, and on Android the TV's thin seek bar and a media volume slider in the player.",
            ),
        ),
        ReleaseNote(
            version = "1.7.1",
            date = "2026-10-10",
            items = listOf(
                // What's new in v1.7.1 - a second quick-access wave: screenshots,
                // a save button on the relay banner, folders in Files on this
                // device, the in-app install before the app opens on Windows,
                // and a friendlier way with connection errors.
                "Screenshots from the player (camera button, F5 on desktop), a save button for relayed files, local files browsed by folder, automatic updates installed before the app opens on Windows, and clearer Syncplay connection errors, including a stop on an invalid TLS certificate.",
            ),
        ),
        ReleaseNote(
            version = "1.7.0",
            date = "2026-10-09",
            items = listOf(
                // What's new in v1.7.0 - the Streaming line follows the player controls.
                "File relay: the Streaming line shows and hides with the player controls.",
            ),
        ),
        ReleaseNote(
            version = "1.6.4",
            date = "2026-10-09",
            items = listOf(
                // What's new in v1.6.4 - a comma in the file name no longer kept
                // the player on Loading.
                "File relay: a comma in the file name no longer leaves the player on Loading, and streaming keeps filling ahead of playback.",
            ),
        ),
        ReleaseNote(
            version = "1.6.3",
            date = "2026-10-09",
            items = listOf(
                // What's new in v1.6.3 - the status names the method, and a slow
                // relayed file grows a progress bar in the player.
                "File relay: shows Streaming while it plays, and a progress bar while a slow link downloads the file.",
            ),
        ),
        ReleaseNote(
            version = "1.6.2",
            date = "2026-10-08",
            items = listOf(
                // What's new in v1.6.2 - a relayed file that was opened directly is
                // shared without a media folder, and Android plays relayed files.
                "File relay: a file opened directly is shared even without a media folder, and Android plays a relayed file instead of failing to open it.",
            ),
        ),
        ReleaseNote(
            version = "1.6.1",
            date = "2026-10-08",
            items = listOf(
                // What's new in v1.6.1 - YarmiplayServerTV support.
                "YarmiplayServerTV support: hosts approve devices once, viewers without the file stream it from someone who has it, and a Jellyfin the host shares is added automatically. Nothing changes on other Syncplay servers.",
            ),
        ),
        ReleaseNote(
            version = "1.5.1",
            date = "2026-10-06",
            items = listOf(
                // What's new in v1.5.1 - falling back to IPv4 when the server refuses IPv6.
                "Syncplay connects on mobile networks where the server refuses IPv6, by falling back to IPv4.",
            ),
        ),
        ReleaseNote(
            version = "1.5.0",
            date = "2026-10-05",
            items = listOf(
                // What's new in v1.5.0 - private rooms, blocks, and room tips.
                "Hide room chat, block names for a session, and room privacy tips",
            ),
        ),
        ReleaseNote(
            version = "1.4.5",
            date = "2026-10-05",
            items = listOf(
                // What's new in v1.4.5 - Linux: deb + Snap Store, a locale fix, desktop volume.
                "Linux: .deb downloads and the Snap Store. Fixes the desktop app not starting on Linux systems set to a language locale such as en_US.UTF-8 (mpv_create failed). Volume control in the desktop player.",
            ),
        ),
        ReleaseNote(
            version = "1.4.4",
            date = "2026-10-04",
            items = listOf(
                // What's new in v1.4.4 - volume control on every platform.
                "Volume control in the player bar: a mute button, a slider and the level. M mutes.",
            ),
        ),
        ReleaseNote(
            version = "1.4.3",
            date = "2026-10-04",
            items = listOf(
                // What's new in v1.4.3 - the desktop player bar hides when idle.
                "The player controls hide after two seconds unless the mouse is on them; the Hide button and H hide them by hand.",
            ),
        ),
        ReleaseNote(
            version = "1.4.2",
            date = "2026-10-03",
            items = listOf(
                // What's new in v1.4.2 - several Jellyfin and Plex servers.
                "Several Jellyfin and Plex servers at once.",
            ),
        ),
    )
}
