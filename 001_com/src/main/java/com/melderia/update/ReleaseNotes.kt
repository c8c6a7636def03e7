/*
 * Keeps the release notes as one list of ReleaseNote entries in source order and looks up an entry
 * by version string. Each entry has a version string, a date string and a list of item strings.
 * The list in `all` runs from the highest version down. `of` parses the requested version and
 * every entry's version with AppVersions.parse, then compares them part by part, so differently
 * written forms of the same version find the same entry. Nothing here changes after the object is
 * built, so `of` can be called any number of times and gives the same answer for the same input.
 */
package com.melderia.update

/**
 * Release notes for each version, newest first.
 */
object ReleaseNotes {

    /**
     * Notes whose version equals [version], comparing part by part with missing
     * parts read as zero; null when [version] can't be parsed or has no entry.
     */
    fun of(version: String): ReleaseNote? {
        // The requested version is parsed once, before the scan. If AppVersions.parse returns
        // null, `of` returns null at once and reads no entries. Because of this, malformed input
        // never reaches the comparison below, and the comparison can assume `wanted` is a real
        // parsed sequence.
        val wanted = AppVersions.parse(version) ?: return null
        // The entries are scanned in list order and the first match is returned, so if two entries
        // ever compared equal, the one placed higher in `all` would win. Inside this lambda,
        // `return@firstOrNull false` only skips the current entry: an entry whose version does not
        // parse is treated as not matching, and the scan moves on. A bare `return` here would
        // leave `of` itself, because firstOrNull is inline. Each call parses every entry's version
        // again, so the cost grows with the length of the list.
        return all.firstOrNull { note ->
            val parsed = AppVersions.parse(note.version) ?: return@firstOrNull false
            // The loop runs over the longer of the two part sequences, and getOrElse fills the
            // shorter one with zeros. For example, "3.4" parses to two parts and the entry "3.4.0"
            // to three, so the length is 3. Indexes 0 and 1 give 3 == 3 and 4 == 4, and at index 2
            // the missing part is read as 0, giving 0 == 0, so the entry matches. Against "3.4.1",
            // index 2 compares 1 with 0 and `all` returns false. Extra trailing zeros therefore
            // never stop a match, but any non-zero extra part does.
            val length = maxOf(parsed.size, wanted.size)
            (0 until length).all { index ->
                parsed.getOrElse(index) { 0 } == wanted.getOrElse(index) { 0 }
            }
        }
    }

    /**
     * The object builds this list on first use, so it is already filled before `of` reads it, even
     * though it is declared after `of`. The order of the entries matters to `of`, because the
     * first entry that compares equal is the one returned. An entry whose version string
     * AppVersions.parse rejects stays in the list but can never be returned by `of`. Strings
     * joined with `+` inside one entry form a single item. Only the entries that pass several
     * comma-separated strings to listOf have more than one item.
     */
    val all = listOf(
        ReleaseNote(
            version = "3.4.5",
            date = "2026-12-02",
            items = listOf(
                "Desktop pointer movement no longer rebuilds the player or the home screen. " +
                    "Files on this device no longer includes Network shares. " +
                    "A saved Jellyfin login loads again after a restart, and an expired session asks you to sign in. " +
                    "Closing an FTP video releases the connection so the next file can play. " +
                    "Subtitle files beside an FTP video are loaded, external tracks are listed first, and subtitle position applies to plain text unless ASS override is turned on. " +
                    "Italic and bold subtitles use the real Roboto faces.",
            ),
        ),
        ReleaseNote(
            version = "3.4.4",
            date = "2026-12-02",
            items = listOf(
                "Fix voice chat staying connected after the media socket drops, a TCP fallback socket leak, AniList crashes on null GraphQL fields, " +
                    "doubled Jellyfin subtitle paths behind a reverse proxy, loopback streams that could release during a read " +
                    "or advertise a one-byte empty file, and player log errors that ended playback early.",
            ),
        ),
        ReleaseNote(
            version = "3.4.3",
            date = "2026-12-02",
            items = listOf(
                "Reliability fixes across Android, desktop, and web: resume relayed playback after reconnects, recover Windows voice chat after audio device changes, " +
                    "fix single-file loop syncing and episode-switch pause state in rooms, fix Android background playback notification and mic handling, " +
                    "make portable Windows updates roll back safely, and fix web subtitle switching, voice auto-mute, surround audio downmixing, and tracker routing.",
            ),
        ),
        ReleaseNote(
            version = "3.4.2",
            date = "2026-12-01",
            items = listOf(
                "Stereo voice is now on by default for room voice chat (falling back to mono on legacy relays or older clients).",
            ),
        ),
        ReleaseNote(
            version = "3.4.1",
            date = "2026-12-01",
            items = listOf(
                "MyAnimeList and AniList now use their own recognizable icons across Browse, Anime lists, Settings, and the player tracker switcher on TV, " +
                    "phones, tablets, desktop, and the web, alongside a trademark and non-affiliation disclaimer.",
            ),
        ),
        ReleaseNote(
            version = "3.4.0",
            date = "2026-12-01",
            items = listOf(
                "Windows: the \"certificate can't be verified\" prompt appears again for HTTPS streams with untrusted, expired, revoked or mismatched " +
                    "certificates. Since 3.3.2, the slim Windows libmpv uses FFmpeg with Schannel rather than libcurl, and its certificate errors were not " +
                    "recognized, so those streams failed with a generic open error instead of asking to play anyway.",
            ),
        ),
        ReleaseNote(
            version = "3.3.9",
            date = "2026-12-01",
            items = listOf(
                "Android: HDMI audio passthrough plays again. The bundled FFmpeg was missing the part that wraps Dolby and DTS for HDMI, so with " +
                    "passthrough on every video froze on its first frame; the player now also notices a start that never finishes and decodes the audio itself.",
            ),
        ),
        ReleaseNote(
            version = "3.3.8",
            date = "2026-11-30",
            items = listOf(
                "Android: when a video stays on its first frame, the player now also tries 16-bit sound and " +
                    "Android's other audio output before giving up. A new Debug mode in Settings > Playback shows " +
                    "what the player is doing and the app's log over the video, and saves a report to attach to a " +
                    "bug report, no computer needed.",
            ),
        ),
        ReleaseNote(
            version = "3.3.7",
            date = "2026-11-30",
            items = listOf(
                "A setting changed just as the app starts is no longer missed: the settings library is updated " +
                    "to fix a race where part of the app could keep the old value (seen with voice's wait-for-others " +
                    "setting).",
            ),
        ),
        ReleaseNote(
            version = "3.3.6",
            date = "2026-11-30",
            items = listOf(
                "Settings follow the tidier home: MyAnimeList and AniList are now one Anime lists category on every " +
                    "device, with a row for each to sign in or open it.",
            ),
        ),
        ReleaseNote(
            version = "3.3.5",
            date = "2026-11-30",
            items = listOf(
                "A tidier home screen on every device: Jellyfin and Plex share one Media servers card, whose screen " +
                    "shows both side by side with their servers and an Add for each, and MyAnimeList and AniList " +
                    "share one Anime lists card that opens both.",
            ),
        ),
        ReleaseNote(
            version = "3.3.4",
            date = "2026-11-29",
            items = listOf(
                "Signing in to AniList from the desktop app works: it no longer sends a redirect address with the " +
                    "sign-in link, which AniList refused with an unsupported_grant_type error.",
            ),
        ),
        ReleaseNote(
            version = "3.3.3",
            date = "2026-11-29",
            items = listOf(
                "Deinterlace works again in the Windows app (3.3.2's smaller player had left out the filter it " +
                    "uses), and screenshots are now saved as lossless PNG by default on every device, with JPEG " +
                    "still available under Settings > Media > Screenshot format.",
            ),
        ),
        ReleaseNote(
            version = "3.3.2",
            date = "2026-11-29",
            items = listOf(
                "Smaller downloads: the Windows app now bundles its own slim build of mpv (28 MB instead of " +
                    "116 MB), the desktop apps drop about 84 MB more by carrying only their own system's voice " +
                    "noise-suppression library, and the download page's Android APK goes from about 101 MB to " +
                    "44 MB (shrunk code, ARM phones and TVs only; Intel Chromebooks can install from Google Play).",
            ),
        ),
        ReleaseNote(
            version = "3.3.1",
            date = "2026-11-29",
            items = listOf(
                "Android TV no longer freezes on the first frame when an HDMI receiver can't take Dolby or DTS " +
                    "passthrough: passthrough opens the way the TV's audio system expects, and playback falls back " +
                    "to decoded audio on its own when it stalls. Jellyfin's external subtitles load again. FTP and " +
                    "SMB move to their own Network shares screen on every device, with a connection test, and the " +
                    "desktop playlist's queue buttons get their own row.",
            ),
        ),
        ReleaseNote(
            version = "3.3.0",
            date = "2026-11-26",
            items = listOf(
                "Clickable chat timestamps with a quick insert button, optional online subtitle search (OpenSubtitles and Subdl, off by default, with language preference), AniList watch tracking alongside MyAnimeList, Queue next episode and Queue rest of season actions, and priority-aware playlist pre-downloading (on by default on Wi-Fi/Ethernet, off on mobile data) across Android, Desktop, and Web.",
            ),
        ),
        ReleaseNote(
            version = "3.2.9",
            date = "2026-11-26",
            items = listOf(
                "Android: custom libmpv 0.42.0 built with FFmpeg 9.1, visualizer filters, and raw HDMI audio passthrough (AC-3, E-AC-3, DTS) with a Playback toggle; external subtitle discovery and folder-access prompt when opening local videos from another app.",
            ),
        ),
        ReleaseNote(
            version = "3.2.8",
            date = "2026-11-25",
            items = listOf(
                "• Search moves to an icon next to Exit, and a new Library tab takes its place. On phones and " +
                    "tablets you browse your server libraries there; desktop Home keeps a short row of each " +
                    "library with See all.",
                "• In the web app, reconnecting to an empty room or opening a file where you stopped no longer " +
                    "sends you back to the start.",
                "• The web app's player no longer freezes the picture in a short video file, or after jumping " +
                    "within one.",
            ),
        ),
        ReleaseNote(
            version = "3.2.7",
            date = "2026-11-25",
            items = listOf(
                "In the Syncplay-style windows, closing the player window now quits like closing the room window does, " +
                    "as in Syncplay. A new setting, \"Closing either window quits\" (on by default, also in the room " +
                    "window's View menu), lets you close one window and keep the other: the room window's menus bring " +
                    "the player back, and the player's Room window button brings the room back.",
            ),
        ),
        ReleaseNote(
            version = "3.2.6",
            date = "2026-11-24",
            items = listOf(
                "• Picking a file in a room now starts everyone at the beginning, as in Syncplay. Before, a file you had watched part of resumed where you stopped on your screen only, while the room went on at another point.",
                "• Outside a room, and after reconnecting, a file still picks up where you stopped, and the room now hears about it.",
                "• Android no longer tries to start youtube-dl, which it doesn't have, whenever it opens a stream. Starting it and failing could now and then crash the app.",
            ),
        ),
        ReleaseNote(
            version = "3.2.5",
            date = "2026-11-24",
            items = listOf(
                "A round of polish across TV, phones, tablets and computers.",
                "• Labels under icons: the player's buttons, the menu tabs, the playlist tools and the people in a room show a short name under their icon. Settings > Appearance > Labels under icons turns them off if you'd rather see only the icons.",
                "• Settings on phones and tablets: the categories, and the rows that open another page, are cards like the ones on Home, in every theme.",
                "• Home: Jellyfin and Plex have icons of their own, and a card shows a dot only once it's connected or signed in. TV, phones and computers now build their home cards from one shared list.",
                "• Shared playlist: each entry's actions (play for everyone, move to the top, up or down, remove) are behind one button, so the file names have the room.",
                "• Chat: each name has its own colour, and joins, leaves and what people are playing are smaller and quieter than what people say.",
                "• Player: the heading leaves off the file extension, the seek bar always shows a dot where playback is, and the buffered part no longer makes a short clip look finished. The codec line under the seek bar is now Settings > Playback > Show playback details, on every device.",
                "• The room's status reads \"3 watching \u00b7 2 ready\" everywhere, and the TV player drops the extra \"Menus\" hint.",
                "• Joining a room: Syncplay's public servers are in one menu with their host and port, and the form no longer repeats its field names above them.",
                "• On TV, on/off settings look like switches, and MyAnimeList has the same icon in Settings as everywhere else.",
                "• Linux and release builds finish much sooner: snaps fetch their packages from a nearby mirror and keep them between builds.",
            ),
        ),
        ReleaseNote(
            version = "3.2.4",
            date = "2026-11-23",
            items = listOf(
                "On phones, tablets and Android TV, opening the app plays a short switch-on animation.",
            ),
        ),
        ReleaseNote(
            version = "3.2.3",
            date = "2026-11-23",
            items = listOf(
                "On a TV, the card shown when a playlist file can't be found has Browse, Room and Playlist on a second row. " +
                    "Browse opens the file browser, Room opens the room, and Playlist opens the shared playlist.",
            ),
        ),
        ReleaseNote(
            version = "3.2.2",
            date = "2026-11-23",
            items = listOf(
                "In the Syncplay-style windows, settings and the other screens shown over the room have readable text again " +
                    "instead of dark text on a dark background.",
            ),
        ),
        ReleaseNote(
            version = "3.2.1",
            date = "2026-11-23",
            items = listOf(
                "Smoother on computers: screens no longer rebuild every second while you're in a room, and the " +
                    "picture-in-picture window no longer redraws with every tick of the clock.",
            ),
        ),
        ReleaseNote(
            version = "3.2.0",
            date = "2026-11-23",
            items = listOf(
                "The Play build asks you to choose a folder or USB drive instead of all-files access. The website APK can still scan storage. FTP, SMB, links and Syncplay are unchanged.",
            ),
        ),
        ReleaseNote(
            version = "3.1.9",
            date = "2026-11-22",
            items = listOf(
                "Newer mpv and FFmpeg on Windows and in the Flatpak. Android uses the official libmpv 1.1.0, with AC-4 still played by the device.",
            ),
        ),
        ReleaseNote(
            version = "3.1.8",
            date = "2026-11-22",
            items = listOf(
                "On Android, AC-4 plays through the device's own HDMI passthrough or decoder when the hardware supports it. The bundled mpv and FFmpeg libraries are unchanged.",
            ),
        ),
        ReleaseNote(
            version = "3.1.7",
            date = "2026-11-22",
            items = listOf(
                "External subtitles beside a video play, including VobSub. HDMI keeps multichannel audio and passes through the codecs the device reports. Browse opens the file browser. USB and internal storage can be scanned, and FTP and SMB shares can be browsed and played on Android and on desktop. The browser says those shares need the app.",
            ),
        ),
        ReleaseNote(
            version = "3.1.6",
            date = "2026-11-22",
            items = listOf(
                "On computers, the Syncplay-style join screen's Join room and Create managed room buttons move under the checkboxes when the window is too narrow for them, instead of Join room being squeezed into a sliver.",
            ),
        ),
        ReleaseNote(
            version = "3.1.5",
            date = "2026-11-22",
            items = listOf(
                "On computers, Syncplay-style windows (Settings > Appearance): a join screen like Syncplay's with Auto-join and a video to play once joined, then the room in one window (chat, who's playing what, the shared playlist and I'm ready to watch) and the player in a window of its own. Everything else stays a menu away, and View > Switch to the regular view goes back.",
            ),
        ),
        ReleaseNote(
            version = "3.1.4",
            date = "2026-11-22",
            items = listOf(
                "Safer connections and a faster player. The app now asks before using a connection that isn't encrypted: a Jellyfin server you saved as https:// that only answers over plain HTTP, a Syncplay server that doesn't set up encryption (Settings > Syncing can stop asking), or a video whose server certificate can't be checked. Saved Jellyfin and Plex sign-ins go only to the server they belong to, passwords and keys no longer appear in logs, and updates are signed and checked before they install. In the browser, MP4 and WebM files play again on Windows, MyAnimeList is now opt-in through a server you choose, and a join link can no longer send you to someone else's server. Playback, voice chat and long playlists use less processor time.",
            ),
        ),
        ReleaseNote(
            version = "3.1.3",
            date = "2026-11-22",
            items = listOf(
                "When a playlist file can't be found, the phone shows that card in the middle of the screen instead of over the video, and its buttons stay on one line. On a TV the card's buttons match in size.",
            ),
        ),
        ReleaseNote(
            version = "3.1.2",
            date = "2026-11-21",
            items = listOf(
                "Windows shows the app as MeldeRia again in lists such as Open with, instead of its tagline. Updating fixes it on PCs that kept the old name from an earlier version.",
            ),
        ),
        ReleaseNote(
            version = "3.1.1",
            date = "2026-11-20",
            items = listOf(
                "Live streams and videos the server is still downloading play right away. The app follows their growing timeline, so you can join late, seek " +
                    "anywhere that has arrived, pause and resume, and keep up with the live edge, instead of a black screen. Works with servers that " +
                    "announce growing media; nothing changes on other servers.",
            ),
        ),
        ReleaseNote(
            version = "3.1.0",
            date = "2026-11-20",
            items = listOf(
                "Voice chat sounds natural instead of robotic. Incoming voice now waits in a smarter jitter buffer that rides out network hiccups " +
                    "with the Opus codec's own concealment, your speakers pull audio at their own pace so no 20 ms slices are dropped or chopped, " +
                    "stereo output no longer cuts in and out, and voice in the browser plays back smoothly.",
            ),
        ),
        ReleaseNote(
            version = "3.0.9",
            date = "2026-11-20",
            items = listOf(
                "The volume percentage in the phone player stays on one line.",
            ),
        ),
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
                "Desktop playback stays smooth: the player UI no longer rebuilds on every frame, video frames are read back without " +
                    "stalling the GPU, and the audio spectrum runs only for audio files, at a smaller size on weak machines. " +
                    "Chat text can be selected and copied on desktop, and links in messages open in the browser. The mic test uses the " +
                    "same lobby voice chain as a call, without the relay noise filter or a fake packet-loss hint, so the voice stays natural.",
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
                "Audio-only files show a spectrum visualizer (real audio on desktop and web; animated fallback with cover art on Android and TV) " +
                    "instead of a black frame. Video playback is unchanged.",
            ),
        ),
        ReleaseNote(
            version = "3.0.0",
            date = "2026-11-09",
            items = listOf(
                "Discord lobby voice on desktop now cancels echo and levels the mic, and an optional AI noise suppressor replaces the regular " +
                    "one instead of stacking on it. Lobby voice can use up to 128 kbps and stereo; the Syncplay relay is unchanged. " +
                    "Desktop playback is louder and limited once, the home screen is the new layout, and the in-app Windows update from " +
                    "2.9.9 installs in place even when the install folder name has spaces.",
            ),
        ),
        ReleaseNote(
            version = "2.9.9",
            date = "2026-11-09",
            items = listOf(
                "Discord lobby voice follows the mic and speaker you pick, " +
                    "including live changes and unplugs, and encodes at Discord's " +
                    "48 kHz mono 64 kbps with one noise processor instead of a " +
                    "second gate stacked on top. Mic volume stays inside Discord's " +
                    "0\u2013100% so it does not clip, speaker and per-person volume " +
                    "use Discord's 0\u2013200%, and mute or deafen cuts the mic " +
                    "immediately. On phones, voice loudness is no longer the video " +
                    "volume. Krisp is not included; Android uses the system's echo " +
                    "cancellation, noise suppression, and automatic gain.",
            ),
        ),
        ReleaseNote(
            version = "2.9.8",
            date = "2026-11-07",
            items = listOf(
                "Desktop updates name the step that failed and the error that " +
                    "step reported, including after the app closes. The details " +
                    "can be copied. Windows installer arguments stay one argument " +
                    "when the install folder has spaces. The seek bar marks each " +
                    "chapter in the file on desktop, Android and the browser, and " +
                    "hovering, dragging or the open TV controls show that chapter's " +
                    "name. The browser player uses the container's length when a " +
                    "stream does not report one, so playback is not cut off at the " +
                    "start.",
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
                "Discord Application Lobby voice chat integration: rooms connect to private Discord voice sessions with Krisp noise reduction, provisional guest access, and direct signaling.",
            ),
        ),
        ReleaseNote(
            version = "2.9.5",
            date = "2026-11-04",
            items = listOf(
                "Chat and playlist names with characters like \u00b7 and \u2026 no longer turn into garbled text (Syncplay lines are read as UTF-8). Desktop: the playlist panel's Save playlist and Load playlist buttons get their own row with single-line labels instead of being squeezed one letter per line.",
            ),
        ),
        ReleaseNote(
            version = "2.9.4",
            date = "2026-11-03",
            items = listOf(
                "Android TV: a playlist file that wasn't found has a Search again button, focused for the remote, also on the empty player; reopening the player looks again for it.",
            ),
        ),
        ReleaseNote(
            version = "2.9.3",
            date = "2026-11-03",
            items = listOf(
                "Playlist row layout; in-app save/load playlists; desktop video right-click pause and click-drag to move the window.",
            ),
        ),
        ReleaseNote(
            version = "2.9.2",
            date = "2026-11-03",
            items = listOf(
                "Prefer HTTPS for Jellyfin: keep saved https:// URLs, fall back to http:// only for the live session after a plain-HTTP SSL handshake error, and retry HTTPS on each reconnect (migrates 2.9.1 http rewrites via a preferHttps flag).",
            ),
        ),
        ReleaseNote(
            version = "2.9.1",
            date = "2026-11-03",
            items = listOf(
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
                "On Android TV, player adjustment menus use the app theme and work with the remote, and Dismiss on the file-not-found card can be focused, activated with OK, and closed with Back.",
            ),
        ),
        ReleaseNote(
            version = "2.5.2",
            date = "2026-10-20",
            items = listOf(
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
                "Links can be added to the shared playlist on phones and " +
                    "tablets: the link button beside Sort A to Z opens a " +
                    "field for one or several links at once. On the " +
                    "computer, the shared playlist keeps up smoothly when " +
                    "checking for local files, and clicking a row selects " +
                    "it immediately.",
            ),
        ),
        ReleaseNote(
            version = "2.1.6",
            date = "2026-10-14",
            items = listOf(
                "A Jellyfin on HTTPS at home works when it's found on your network or typed by its address: the app uses the name on its certificate, and reaches it at home even when that name leads to your router. A YarmiplayServerTV host's shared Jellyfin keeps working at home after the app restarts, and older Android TVs accept its newer Let's Encrypt certificates. " +
                    "On TV, OK presses MyAnimeList's Allow button instead of jumping to the top of the page, the shared playlist shows whole names and keeps its Sort and Undo buttons usable, and the player's Ready and Menus buttons let the video show through. On the computer, the chat's new-message count is a proper circle.",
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
                "MeldeRia in your web browser, with nothing to install: open tv.watchroom.example/watch to join a room on a YarmiplayServerTV with HTTPS set up. " +
                    "It has its own player for MKV, MP4, AVI, TS and WebM with styled subtitles and DTS or AC-3 sound, plays from your device, Jellyfin and Plex " +
                    "or another viewer's copy through the server, skips openings and endings, and keeps MyAnimeList up to date, with the shared playlist, chat, " +
                    "saved rooms and themes as in the app.",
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
                "Noire is now dark purple, matching NoireServerTV. The black and " +
                    "white theme is still there, renamed Monochrome.",
            ),
        ),
        ReleaseNote(
            version = "2.0.0",
            date = "2026-10-13",
            items = listOf(
                "Themes: choose Dark, Noire (true black and white, darkest on OLED " +
                    "screens), Light, or Match the system in Settings > Appearance, " +
                    "on phones, tablets, TV and computers. The whole app takes the " +
                    "new colours at once, title bar and system bars included, while " +
                    "the player stays dark over the video.",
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
                "The Skip button stays in one place, just above the controls, whether they show or not, with a new look that matches the player.",
            ),
        ),
        ReleaseNote(
            version = "1.9.5",
            date = "2026-10-13",
            items = listOf(
                "Openings and endings found by listening when the file's chapters, your server's markers and AniSkip don't know them: the sound of an episode is compared with the episodes before and after it, and the song they share is skipped. Server episodes are listened to on Wi-Fi or Ethernet only unless you allow mobile data, and Settings > Playback can turn listening off.",
            ),
        ),
        ReleaseNote(
            version = "1.9.4",
            date = "2026-10-13",
            items = listOf(
                "A roomier join screen on phones: the server gets the whole width with the port and TLS under it, the public servers wrap, and saved rooms show their whole address.",
            ),
        ),
        ReleaseNote(
            version = "1.9.3",
            date = "2026-10-13",
            items = listOf(
                "Play the next episode, or add it to the room's playlist, straight from your MyAnimeList list, with every episode you have one press away; Settings in categories on phones and TV too; and F6 for a screenshot without the subtitles on desktop.",
            ),
        ),
        ReleaseNote(
            version = "1.9.2",
            date = "2026-10-13",
            items = listOf(
                "Openings and endings found also from the file's chapters and your Jellyfin or Plex server's markers, and marked on the seek bar; the Android home screen says when there's a new version (also from Google Play); and a What's new card that highlights within its rounded corners.",
            ),
        ),
        ReleaseNote(
            version = "1.9.1",
            date = "2026-10-13",
            items = listOf(
                "Dark window title bars on Windows and macOS, matching the app's dark theme whatever the system's mode.",
            ),
        ),
        ReleaseNote(
            version = "1.9.0",
            date = "2026-10-13",
            items = listOf(
                "Skip anime openings and endings: times from AniSkip for the episode MyAnimeList recognises (no account needed), a Skip button for 3 seconds as one starts, or automatic skipping as a room setting shared by everyone in the room on YarmiplayServerTV 1.7.3, remembered by saved rooms; watching alone, Settings decides.",
            ),
        ),
        ReleaseNote(
            version = "1.8.9",
            date = "2026-10-13",
            items = listOf(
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
                "A cleaner window while the desktop app updates itself on launch: the app's logo, the version and progress, and a quiet Skip for now (also Esc).",
            ),
        ),
        ReleaseNote(
            version = "1.8.1",
            date = "2026-10-12",
            items = listOf(
                "MyAnimeList is switched on in this build. Connect it from the new MyAnimeList card on the home screen, next to Syncplay, your media servers and the files on this device.",
            ),
        ),
        ReleaseNote(
            version = "1.8.0",
            date = "2026-10-12",
            items = listOf(
                "MyAnimeList: sign in and your list follows what you watch, even for shows numbered across seasons (with Undo), and rate shows or change their status from the player. Desktop picture-in-picture is now a floating window that keeps playing while you use the rest of the app (P, the button, or minimizing). The join form finds YarmiplayServerTVs on your network, and a DuckDNS server connects with TLS at home even without NAT loopback.",
            ),
        ),
        ReleaseNote(
            version = "1.7.6",
            date = "2026-10-12",
            items = listOf(
                "Previous and next buttons in the player move the room's playlist (desktop: B/N and the media keys). While one entry plays, the next is looked up ahead of time, and when only another viewer has it, its start is fetched through the file relay, so moving on starts at once. A new operator password now shows as soon as the room is created.",
            ),
        ),
        ReleaseNote(
            version = "1.7.5",
            date = "2026-10-11",
            items = listOf(
                "Create a managed room right from the join form; the room name and operator password each have their own copy button; the Room tab lists the shared playlist first, then chat, the people in the room, and last switching rooms.",
            ),
        ),
        ReleaseNote(
            version = "1.7.4",
            date = "2026-10-11",
            items = listOf(
                "Syncplay managed rooms: create a room only its operators control, identify as an operator with its password (remembered per server and room), and follow the operators otherwise; operators can mark others ready.",
            ),
        ),
        ReleaseNote(
            version = "1.7.3",
            date = "2026-10-11",
            items = listOf(
                "Picture-in-picture: leaving the app while a video plays on Android (phones, tablets and TVs that support it) keeps it playing in sync " +
                    "in a small window, and the desktop app has a picture-in-picture window (P, or minimizing) that stays on top while you use " +
                    "the rest of the app.",
                "MyAnimeList: your list follows what you watch, including shows numbered across seasons, with Undo, ratings and status from the player.",
            ),
        ),
        ReleaseNote(
            version = "1.7.2",
            date = "2026-10-11",
            items = listOf(
                "A Player tab on phones, tablets and desktop that opens the player from any screen, preview frames for the videos in Files on this " +
                    "device, and on Android the TV's thin seek bar and a media volume slider in the player.",
            ),
        ),
        ReleaseNote(
            version = "1.7.1",
            date = "2026-10-10",
            items = listOf(
                "Screenshots from the player (camera button, F5 on desktop), a save button for relayed files, local files browsed by folder, " +
                    "automatic updates installed before the app opens on Windows, and clearer Syncplay connection errors, including a stop on an " +
                    "invalid TLS certificate.",
            ),
        ),
        ReleaseNote(
            version = "1.7.0",
            date = "2026-10-09",
            items = listOf(
                "File relay: the Streaming line shows and hides with the player controls.",
            ),
        ),
        ReleaseNote(
            version = "1.6.4",
            date = "2026-10-09",
            items = listOf(
                "File relay: a comma in the file name no longer leaves the player on Loading, and streaming keeps filling ahead of playback.",
            ),
        ),
        ReleaseNote(
            version = "1.6.3",
            date = "2026-10-09",
            items = listOf(
                "File relay: shows Streaming while it plays, and a progress bar while a slow link downloads the file.",
            ),
        ),
        ReleaseNote(
            version = "1.6.2",
            date = "2026-10-08",
            items = listOf(
                "File relay: a file opened directly is shared even without a media folder, and Android plays a relayed file instead of failing to open it.",
            ),
        ),
        ReleaseNote(
            version = "1.6.1",
            date = "2026-10-08",
            items = listOf(
                "YarmiplayServerTV support: hosts approve devices once, viewers without the file stream it from someone who has it, and a Jellyfin the host shares is added automatically. Nothing changes on other Syncplay servers.",
            ),
        ),
        ReleaseNote(
            version = "1.5.1",
            date = "2026-10-06",
            items = listOf(
                "Syncplay connects on mobile networks where the server refuses IPv6, by falling back to IPv4.",
            ),
        ),
        ReleaseNote(
            version = "1.5.0",
            date = "2026-10-05",
            items = listOf(
                "Hide room chat, block names for a session, and room privacy tips",
            ),
        ),
        ReleaseNote(
            version = "1.4.5",
            date = "2026-10-05",
            items = listOf(
                "Linux: .deb downloads and the Snap Store. Fixes the desktop app not starting on Linux systems set to a language locale such as en_US.UTF-8 (mpv_create failed). Volume control in the desktop player.",
            ),
        ),
        ReleaseNote(
            version = "1.4.4",
            date = "2026-10-04",
            items = listOf(
                "Volume control in the player bar: a mute button, a slider and the level. M mutes.",
            ),
        ),
        ReleaseNote(
            version = "1.4.3",
            date = "2026-10-04",
            items = listOf(
                "The player controls hide after two seconds unless the mouse is on them; the Hide button and H hide them by hand.",
            ),
        ),
        ReleaseNote(
            version = "1.4.2",
            date = "2026-10-03",
            items = listOf(
                "Several Jellyfin and Plex servers at once.",
            ),
        ),
    )
}
