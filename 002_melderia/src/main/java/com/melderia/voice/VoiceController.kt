package com.melderia.voice

import com.melderia.DeviceKind
import com.melderia.data.AppSettings
import com.melderia.data.SettingsStore
import com.melderia.data.VoicePeerPrefs
import com.melderia.data.VoiceTalkMode
import com.melderia.player.PlaybackState
import com.melderia.sync.SyncController
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.SyncplayEvent
import com.melderia.syncplay.VoiceClosedReason
import com.melderia.syncplay.VoiceMediaParams
import com.melderia.syncplay.VoicePeer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.round

/**
 * Voice-chat controller: reconciles the Syncplay room state and the persisted
 * voice settings into a voice session driven through [VoiceEngine], and
 * exposes the resulting [VoiceUiState] plus live meter levels to the UI.
 */
class VoiceController(
    private val sync: SyncController,
    internal val settingsStore: SettingsStore,
    private val scope: CoroutineScope,
    private val engine: VoiceEngine,
    private val micPermissions: MicPermissions = AlwaysGrantedMicPermissions,
    /** Active runtime form-factor, resolved dynamically at each hint point. */
    private val deviceKind: () -> DeviceKind,
) {
    private val _ui = MutableStateFlow(VoiceUiState())
    val ui: StateFlow<VoiceUiState> = _ui.asStateFlow()

    /**
     * Live mic level for the self-preview meter, **0..1**, quantised to 1/16
     * steps. Frame-rate state, so it lives OUTSIDE [_ui]: polling it must not
     * allocate a new [VoiceUiState] on every tick.
     */
    private val _captureLevel = MutableStateFlow(0f)
    val captureLevel: StateFlow<Float> = _captureLevel.asStateFlow()

    /** True while the standalone mic-test loopback owns the mic. */
    private val _micTestActive = MutableStateFlow(false)
    val micTestActive: StateFlow<Boolean> = _micTestActive.asStateFlow()

    /** 0..1 level of the mic-test loopback. */
    private val _micTestLevel = MutableStateFlow(0f)
    val micTestLevel: StateFlow<Float> = _micTestLevel.asStateFlow()

    /** The persisted settings, mirrored from [settingsStore] for the reconciler. */
    private val settings = MutableStateFlow(AppSettings())

    private var connectJob: Job? = null
    private var retryJob: Job? = null
    private var lastPeers: List<VoicePeer> = emptyList()
    private var pttHeld = false
    private var talkLatched = false
    private var selfMuted = false
    /** Set while a replaced voice session is being re-established; blocks the reconciler. */
    private var awaitingReplace = false
    /** When the last join failure was recorded — gates re-dialing in [startJoin]. */
    private var lastFailAtMs = 0L
    /**
     * True while the user manually left voice this room session. Blocks the
     * reconciler from auto-rejoining; cleared by [join], a room change, or
     * voice going off. Pure in-memory — never persisted.
     */
    private var leftByUser = false

    /**
     * True while the user WANTS voice but defers joining because the room has
     * no one else in it. Cleared on a room change, a manual leave, or when
     * voice is toggled off.
     */
    private var waitingForOthers = false

    /** The Syncplay room we're currently observing voice in — detects changes. */
    private var currentRoom: String? = null

    /**
     * True when our open mic was auto-muted because playback started.
     * Lets the pause path restore it without also lifting a mute the user
     * set intentionally.
     */
    private var autoMutedByPlayback = false
    private var playbackPlaying = false

    /** Serialises the engine transmit-state updates made by [applyTransmitEngine]. */
    private val transmitMutex = Mutex()

    init {
        engine.onDeviceLost = { isInput ->
            scope.launch {
                if (isInput) {
                    // The input is gone: drop any talking intent and fall back
                    // to listening only.
                    talkLatched = false
                    pttHeld = false
                    _captureLevel.value = 0f
                    _ui.update {
                        it.copy(
                            capture = VoiceCaptureKind.NONE,
                            talking = false,
                            statusLine = "Microphone lost — listening only",
                        )
                    }
                    // A null mute leaves the engine's mute untouched; only transmit is turned off.
                    applyTransmitEngine(wantTransmit = false, alsoSelfMuted = null)
                } else {
                    // Output gone: say so, transmit state is untouched.
                    _ui.update { it.copy(statusLine = "Speaker lost — audio is muted") }
                }
            }
        }
        // Until the first emission, [settings] holds the [AppSettings] defaults.
        settingsStore.settings.onEach { settings.value = it }.launchIn(scope)

        // Meter/probe loop (~30 Hz): mic-test level, self-preview capture level,
        // the engine's status notice, who is audible, and our own speech
        // activity reported to the server.
        scope.launch {
            // Null means nothing has been reported this session. It is reset to null when not
            // connected, so the first connected tick always sends the current speech state.
            var lastReportedSpeech: Boolean? = null
            while (isActive) {
                val testing = engine.isMicTestActive()
                // Each level is written only on change, so idle ticks emit nothing.
                if (testing != _micTestActive.value) _micTestActive.value = testing
                val testLevel = if (testing) engine.micTestLevel() else 0f
                if (testLevel != _micTestLevel.value) _micTestLevel.value = testLevel

                val s = _ui.value
                // The self-preview meter only runs while the mic control is live,
                // unmuted and not owned by the mic test.
                val captureLive = s.micControlLive() && !s.selfMuted && !testing
                val rawCapture = if (captureLive) {
                    engine.captureLevel()
                } else {
                    0f
                }
                // Quantise to 1/16 steps so small jitter maps to the same value and the StateFlow
                // skips equal writes. For example, a raw 0.40 becomes round(6.4) / 16 = 0.375, and
                // anything above 1 is clamped to 1 first.
                val capture = round(rawCapture.coerceIn(0f, 1f) * 16f) / 16f
                if (capture != _captureLevel.value) _captureLevel.value = capture

                // Mirror the engine's status notice into UI state.
                val notice = engine.statusNotice()
                // Compared against the snapshot taken this tick, so repeated notices don't rewrite
                // [_ui].
                if (notice != s.aiFallbackNotice) {
                    _ui.update { it.copy(aiFallbackNotice = notice) }
                }

                if (s.connection != VoiceConnection.CONNECTED) {
                    // Speaking state is cleared once, on leaving CONNECTED, not on every idle
                    // tick.
                    if (lastReportedSpeech != null) {
                        lastReportedSpeech = null
                        if (s.receivingNames.isNotEmpty() || s.speakingIds.isNotEmpty()) {
                            _ui.update { it.copy(speakingIds = emptySet(), receivingNames = emptyList()) }
                        }
                    }
                    // 33 ms gives about 30 ticks per second (1000 / 33 ≈ 30).
                    delay(33)
                    continue
                }

                val speakers = engine.audibleParticipantIds()
                // Names are resolved only when the audible set changes.
                if (speakers != s.speakingIds) {
                    // Resolve each audible participant (other than ourselves) to a
                    // display label: the username, or the participant id if blank.
                    val names = s.peers
                        .filter { it.participantId in speakers && it.participantId != s.participantId }
                        .map { it.username.ifBlank { it.participantId } }
                    _ui.update { it.copy(speakingIds = speakers, receivingNames = names) }
                }
                // While the mic test owns the mic, we report not speaking, so loopback audio is
                // never announced to the room.
                val capturing = if (testing) false else engine.capturingSpeech()
                if (capturing != lastReportedSpeech) {
                    lastReportedSpeech = capturing
                    sync.client?.sendVoiceActivity(capturing)
                }
                delay(33)
            }
        }

        // React to voice-relevant room-state and settings changes: refresh the
        // UI state, then reconcile the session.
        combine(
            sync.room.map { RoomVoiceReconcileState.from(it) }.distinctUntilChanged(),
            settings.map {
                // These fields re-trigger this pipeline; auto-join and wait-for-others too, so
                // turning them on in a room dials at once.
                VoiceReconcileKeys(
                    voiceChat = it.voiceChat,
                    talkMode = effectiveTalkMode(it),
                    hintShown = it.voiceTvMicHintShown,
                    autoJoin = it.voiceAutoJoin,
                    waitToJoinEmptyRoom = it.voiceWaitToJoinEmptyRoom,
                )
            }.distinctUntilChanged(),
        ) { roomState, keys -> roomState to keys }
            .onEach { (roomState, keys) ->
                _ui.update {
                    val next = it.copy(
                        available = roomState.voiceAvailable,
                        enabledByClient = keys.voiceChat,
                        serverLacksVoice = roomState.serverLacksVoice,
                        voiceDisabledOnServer = roomState.disabledMsg != null,
                        voiceDisabledMessage = roomState.disabledMsg,
                        talkMode = keys.talkMode,
                        descriptor = roomState.descriptor,
                        statusLine = when {
                            roomState.disabledMsg != null && keys.voiceChat -> roomState.disabledMsg
                            roomState.serverLacksVoice && keys.voiceChat -> it.statusLine
                            else -> it.statusLine
                        },
                    )
                    maybeOfferHint(next, keys.hintShown)
                }
                // Runs after the UI update so the reconciler sees the freshly derived state.
                reconcileSession()
            }
            .launchIn(scope)

        sync.events.onEach(::onEvent).launchIn(scope)

        // Live client-local audio tuning, applied the moment the setting changes.
        settings.map { it.voiceInputGain to it.voiceOutputGain }
            .distinctUntilChanged()
            .onEach { (input, output) ->
                engine.setInputGain(input)
                engine.setOutputGain(output)
            }
            .launchIn(scope)
        settings.map { it.voiceNoiseSuppression }.distinctUntilChanged().onEach { engine.setNoiseSuppression(it) }.launchIn(scope)
        settings.map { it.voiceEchoCancellation }.distinctUntilChanged().onEach { engine.setEchoCancellation(it) }.launchIn(scope)
        settings.map { it.voiceAgc }.distinctUntilChanged().onEach { engine.setAutoGainControl(it) }.launchIn(scope)
        settings.map { it.voiceAiNoiseSuppression }.distinctUntilChanged()
            .onEach {
                engine.setAiNoiseSuppression(it)
                // Refreshes the notice at once instead of waiting for the next meter tick.
                _ui.update { state -> state.copy(aiFallbackNotice = engine.statusNotice()) }
            }
            .launchIn(scope)
        settings.map { it.voiceBitrate }.distinctUntilChanged().onEach { engine.setPreferredBitrate(it) }.launchIn(scope)
        settings.map { it.voiceStereo }.distinctUntilChanged().onEach { engine.setPreferredStereo(it) }.launchIn(scope)

        // Per-device selection. An empty saved id = the system default.
        settings.map { it.voiceInputDeviceId to it.voiceOutputDeviceId }
            .distinctUntilChanged()
            .onEach { (input, output) ->
                engine.setInputDeviceId(input.ifEmpty { null })
                engine.setOutputDeviceId(output.ifEmpty { null })
            }
            .launchIn(scope)
    }

    /** Live enumerated audio INPUT devices. */
    fun listInputDevices(): List<VoiceAudioDevice> = engine.listInputDevices()

    /** Live enumerated audio OUTPUT devices. */
    fun listOutputDevices(): List<VoiceAudioDevice> = engine.listOutputDevices()

    /** Persist the user's input-device pick (empty = system default). */
    fun setInputDeviceId(id: String) {
        scope.launch { settingsStore.saveVoiceInputDeviceId(id) }
    }

    /** Persist the user's output-device pick (empty = system default). */
    fun setOutputDeviceId(id: String) {
        scope.launch { settingsStore.saveVoiceOutputDeviceId(id) }
    }

    /**
     * Start the standalone mic-test loopback with the saved gain,
     * noise-suppression and device settings. It does NOT join a voice
     * session. Requests mic permission first ([withMicPermission]).
     */
    fun startMicTest() = withMicPermission {
        // The test may run with no session, so the saved settings are pushed to the engine here.
        val s = settings.value
        engine.setInputGain(s.voiceInputGain)
        engine.setOutputGain(s.voiceOutputGain)
        engine.setNoiseSuppression(s.voiceNoiseSuppression)
        engine.setInputDeviceId(s.voiceInputDeviceId.ifEmpty { null })
        engine.setOutputDeviceId(s.voiceOutputDeviceId.ifEmpty { null })
        engine.setMicTest(true)
        // Read back from the engine rather than assumed true.
        _micTestActive.value = engine.isMicTestActive()
    }

    /** Stop the mic-test loopback and clear the meters. Idempotent. */
    fun stopMicTest() {
        engine.setMicTest(false)
        _micTestActive.value = false
        _micTestLevel.value = 0f
    }

    /** Toggle the mic-test loopback. */
    fun toggleMicTest() {
        // Both flags are checked because the mirrored flag can lag the engine by one meter tick.
        if (_micTestActive.value || engine.isMicTestActive()) stopMicTest() else startMicTest()
    }

    /** Set the open-mic mute. Unmuting requests mic permission first. */
    fun setSelfMuted(muted: Boolean) {
        // An explicit user change supersedes any playback auto-mute hold.
        autoMutedByPlayback = false
        if (!muted) {
            withMicPermission { applySelfMuted(muted = false, fromAuto = false) }
            return
        }
        applySelfMuted(muted = true, fromAuto = false)
    }

    /**
     * Apply a mute state and drive the transmit path. [fromAuto] marks a
     * playback-driven change: it keeps the auto-mute hold and suppresses the
     * mic cue. Muting also zeroes the self-preview meter.
     */
    private fun applySelfMuted(muted: Boolean, fromAuto: Boolean) {
        if (!fromAuto) autoMutedByPlayback = false
        val wasMuted = selfMuted
        selfMuted = muted
        val mode = _ui.value.talkMode
        // [selfMuted] must be assigned first: the transmit decision reads the field, not the UI
        // state.
        val effectiveTalking = computeWantTransmitting()
        _ui.update {
            it.copy(
                selfMuted = muted,
                talking = effectiveTalking,
                statusLine = when {
                    muted && fromAuto -> "Mic muted while playing"
                    muted -> "Mic muted"
                    else -> statusFor(it.capture, talkLatched, it.talkMode)
                },
                permanentlyDenied = false,
            )
        }
        if (muted) _captureLevel.value = 0f
        // The new mute is applied in the same locked engine update as the transmit state.
        applyTransmitEngine(effectiveTalking, muted)
        // One-shot cue for a manual open-mic change.
        if (wasMuted != muted && !fromAuto && mode == VoiceTalkMode.OPEN_MIC) {
            // The cue plays off the caller's thread.
            scope.launch(Dispatchers.Default) { playMicCue(!muted) }
        }
    }

    /**
     * Bind to the playback flow so the controller can drive automatic mic
     * mute/unmute when playback starts and stops.
     */
    fun bindPlayback(playback: StateFlow<PlaybackState>) {
        playback
            .map { it.playing }
            .distinctUntilChanged()
            .onEach {
                // Kept so [onJoined] can apply the auto-mute to playback that was already running.
                playbackPlaying = it
                onPlaybackPlayingChanged(it)
            }
            .launchIn(scope)
    }

    private fun onPlaybackPlayingChanged(playing: Boolean) {
        val s = _ui.value
        // Only relevant while a voice session is live.
        if (!s.showUi || s.connection != VoiceConnection.CONNECTED) return
        if (playing) {
            if (!settings.value.voiceAutoMuteWhenPlaying) return
            // Only act when the user actually has their mic open.
            if (!micIsOpenForAutoMute()) return
            muteForAutoPlayback()
            // Set only after the mic was actually open and has been closed, so pausing never opens
            // a mic the user had shut.
            autoMutedByPlayback = true
        } else {
            if (!settings.value.voiceAutoUnmuteWhenPaused) return
            // Only a mute this path set is lifted. Any explicit user change clears
            // [autoMutedByPlayback] first.
            if (!autoMutedByPlayback) return
            unmuteAfterAutoPlayback()
            autoMutedByPlayback = false
        }
    }

    private fun micIsOpenForAutoMute(): Boolean {
        val s = _ui.value
        if (s.listenOnly || !s.showMicButton) return false
        return when (s.talkMode) {
            VoiceTalkMode.OPEN_MIC -> !selfMuted
            // In toggle and PTT modes, the mic counts as open if latched or currently
            // transmitting.
            VoiceTalkMode.TOGGLE, VoiceTalkMode.PUSH_TO_TALK -> talkLatched || s.talking
        }
    }

    private fun muteForAutoPlayback() {
        when (_ui.value.talkMode) {
            VoiceTalkMode.OPEN_MIC -> applySelfMuted(muted = true, fromAuto = true)
            VoiceTalkMode.TOGGLE -> applyTalkLatched(on = false, fromAuto = true)
            // PTT: release the current hold.
            VoiceTalkMode.PUSH_TO_TALK -> {
                pttHeld = false
                updateTransmitting()
            }
        }
    }

    private fun unmuteAfterAutoPlayback() {
        when (_ui.value.talkMode) {
            VoiceTalkMode.OPEN_MIC -> applySelfMuted(muted = false, fromAuto = true)
            VoiceTalkMode.TOGGLE -> applyTalkLatched(on = true, fromAuto = true)
            // PTT cannot auto-reopen — user must actively hold the button.
            VoiceTalkMode.PUSH_TO_TALK -> Unit
        }
    }

    /**
     * Toggle the open-mic mute. When neither muted nor talking, requests mic
     * permission and unmutes.
     */
    fun toggleSelfMuted() {
        // Muted leads to unmute (with a permission check) and talking leads to mute. Otherwise,
        // for example with permission missing, this asks for permission and unmutes.
        if (selfMuted || _ui.value.talking) {
            setSelfMuted(muted = !selfMuted)
            return
        }
        withMicPermission { applySelfMuted(muted = false, fromAuto = false) }
    }

    /**
     * Tap the mic button. Open-mic toggles the mute, toggle mode toggles the
     * latched talk state, PTT ignores taps.
     */
    fun toggleMic() {
        when (_ui.value.talkMode) {
            VoiceTalkMode.OPEN_MIC -> toggleSelfMuted()
            VoiceTalkMode.TOGGLE -> toggleTalk()
            VoiceTalkMode.PUSH_TO_TALK -> Unit
        }
    }

    /** Push-to-talk hold edge. A press requests mic permission; release does not. */
    fun setPushToTalkHeld(held: Boolean) {
        if (held) {
            // A release never waits on a permission prompt, so letting go always stops
            // transmitting.
            withMicPermission { applyPushToTalkHeld(true) }
        } else {
            applyPushToTalkHeld(false)
        }
    }

    private fun applyPushToTalkHeld(held: Boolean) {
        pttHeld = held
        updateTransmitting()
    }

    /**
     * Flip the latched talk state (toggle mode). No-op when voice UI is hidden,
     * listen-only, or not connected/connecting.
     */
    fun toggleTalk() {
        val s = _ui.value
        if (!s.showUi || s.listenOnly) return
        if (s.connection != VoiceConnection.CONNECTED && s.connection != VoiceConnection.CONNECTING) return
        setTalkLatched(!talkLatched)
    }

    /**
     * Set the toggle-mode latched talk state explicitly. Engaging requests mic
     * permission first. No-op when voice UI is hidden or listen-only.
     */
    fun setTalkLatched(on: Boolean) {
        val s = _ui.value
        if (!s.showUi || s.listenOnly) return
        // An explicit user press supersedes any auto-mute hold.
        autoMutedByPlayback = false

        if (on) {
            withMicPermission { applyTalkLatched(on = true, fromAuto = false) }
        } else applyTalkLatched(on = false, fromAuto = false)
    }

    private fun applyTalkLatched(on: Boolean, fromAuto: Boolean) {
        if (!fromAuto) autoMutedByPlayback = false
        val wasLive = talkLatched
        talkLatched = on
        // [updateTransmitting] reads the new [talkLatched], so it must be assigned first.
        updateTransmitting()
        _ui.update {
            it.copy(
                talkLatched = on,
                statusLine = statusFor(it.capture, on, it.talkMode),
                showMicHint = false,
                permanentlyDenied = false,
            )
        }
        if (wasLive != on && !fromAuto) {
            scope.launch(Dispatchers.Default) { playMicCue(on) }
        }
        // Using the mic makes the tap-mic hint moot.
        if (!fromAuto && (on || wasLive)) dismissMicHint()
    }

    /**
     * Run [action] only once mic permission is granted. If already granted,
     * run it directly. Otherwise prompt; on grant clear the settings prompt and
     * run the action, on denial show a status line and whether the user must
     * go to the app settings.
     */
    private fun withMicPermission(action: () -> Unit) {
        // The engine is notified before [action] runs, on both the direct and the prompted path.
        // On denial, [action] is dropped, not retried.
        if (micPermissions.granted()) {
            engine.onMicPermissionGranted()
            action()
            return
        }
        micPermissions.request { granted ->
            if (granted) {
                engine.onMicPermissionGranted()
                _ui.update { it.copy(permanentlyDenied = false) }
                action()
            } else {
                val permanent = micPermissions.permanentlyDenied()
                _ui.update {
                    it.copy(
                        statusLine = "Microphone permission needed to talk",
                        permanentlyDenied = permanent,
                    )
                }
            }
        }
    }

    /** Dismiss the mic-permission settings prompt. */
    fun dismissMicPermissionSettings() {
        _ui.update { it.copy(permanentlyDenied = false) }
    }

    /** Open the app settings for the mic permission and dismiss the prompt. */
    fun openMicPermissionSettings() {
        micPermissions.openAppSettings()
        _ui.update { it.copy(permanentlyDenied = false) }
    }

    /**
     * Remember the label of the remote key used to toggle the mic. A blank
     * label is ignored.
     */
    fun noteRemoteToggleKey(label: String) {
        if (label.isBlank()) return
        _ui.update { it.copy(remoteKeyLabel = label) }
        scope.launch { settingsStore.saveVoiceTvRemoteKeyLabel(label) }
    }

    /**
     * Dismiss the one-time mic tap hint and persist that it was shown, unless
     * it is already hidden and recorded as shown.
     */
    fun dismissMicHint() {
        val wasShown = _ui.value.showMicHint
        // Nothing to do only when the hint is hidden and already recorded as shown.
        if (!wasShown && settings.value.voiceTvMicHintShown) return
        _ui.update { it.copy(showMicHint = false) }
        scope.launch { settingsStore.saveVoiceTvMicHintShown(true) }
    }

    /** Persist a mic-mode change. */
    fun setTalkMode(mode: VoiceTalkMode) {
        // Only desktop honours the saved mode; see [effectiveTalkMode].
        scope.launch { settingsStore.saveVoiceTalkMode(mode) }
    }

    /** Persist the "auto-join voice" preference. */
    fun setAutoJoin(on: Boolean) {
        scope.launch { settingsStore.saveVoiceAutoJoin(on) }
    }

    /**
     * Persist the "don't connect unless someone else is in the room"
     * preference; the reconciler reacts to settings.
     */
    fun setWaitToJoinEmptyRoom(on: Boolean) {
        scope.launch { settingsStore.saveVoiceWaitToJoinEmptyRoom(on) }
    }

    /**
     * Set a per-user mute (local-only). Persisted by username and applied live
     * through [applyPeerAudio].
     */
    fun setPeerMuted(username: String, muted: Boolean) {
        scope.launch {
            // Starts from the stored prefs so the other field (volume) is kept.
            val existing = settingsStore.current().voicePeerPrefs[username] ?: VoicePeerPrefs()
            settingsStore.saveVoicePeerPref(username, existing.copy(muted = muted))
            // The mirror follows the store on its own collector; refreshed here so the new pref applies.
            settings.value = settingsStore.current()
            applyPeerAudio(username)
        }
    }

    /**
     * Set a per-user volume (0..2, >1 = boost). Persisted by username and
     * applied live through [applyPeerAudio].
     */
    fun setPeerVolume(username: String, volume: Float) {
        scope.launch {
            val existing = settingsStore.current().voicePeerPrefs[username] ?: VoicePeerPrefs()
            // Clamped to 0..2; for example, 2.5 is stored as 2.
            settingsStore.saveVoicePeerPref(username, existing.copy(volume = volume.coerceIn(0f, 2f)))
            settings.value = settingsStore.current()
            applyPeerAudio(username)
        }
    }

    /** Manually leave voice. Tears the session down and latches [leftByUser]
     *  so the reconciler does not immediately rejoin. */
    fun leave() {
        // The latch is set before the teardown, so any reconcile triggered by it sees the manual
        // leave.
        leftByUser = true
        waitingForOthers = false
        // A user-initiated leave must not be undone by the failure retry loop.
        retryJob?.cancel()
        sync.client?.leaveVoice()
        tearDown(VoiceConnection.OFF, "Left voice")
    }

    /** Explicitly (re)join voice. Clears the manual-leave latch and any
     *  pending "waiting for others" deferral. */
    fun join() {
        val room = sync.room.value
        // No-op when the room has no voice or voice chat is off in settings.
        if (!room.yarmiplay.voiceAvailable || !settings.value.voiceChat) return
        leftByUser = false
        waitingForOthers = false
        // An explicit join clears the failure backoff.
        lastFailAtMs = 0
        startJoin()
    }

    /**
     * Mic mode per platform:
     *  - **desktop** → the user's saved [VoiceTalkMode] (`settings.voiceTalkMode`).
     *  - **TV / phone / tablet** → **Toggle**.
     */
    internal fun effectiveTalkMode(settings: AppSettings): VoiceTalkMode =
        when (deviceKind()) {
            DeviceKind.DESKTOP -> settings.voiceTalkMode
            // These form factors always use Toggle, whatever mode is saved.
            DeviceKind.TV, DeviceKind.PHONE, DeviceKind.TABLET -> VoiceTalkMode.TOGGLE
        }

    /**
     * Offer the one-time mic tap hint on TV in a live, non-listen-only session
     * that hasn't shown it yet, and fill in the remote key label.
     */
    private fun maybeOfferHint(state: VoiceUiState, hintShown: Boolean): VoiceUiState {
        val onTv = deviceKind() == DeviceKind.TV
        val eligible = onTv && state.showUi && !state.listenOnly && !hintShown &&
            state.connection == VoiceConnection.CONNECTED
        // A saved label wins; a blank one keeps the label already in the UI state.
        val remoteKeyLabel = settings.value.voiceTvRemoteKeyLabel.ifBlank {
            state.remoteKeyLabel
        }
        // Also re-syncs [talkLatched] into the state, since the room/settings update copies the
        // previous state.
        return state.copy(talkLatched = talkLatched, showMicHint = eligible, remoteKeyLabel = remoteKeyLabel)
    }

    /**
     * Reconcile voice from room + settings. Leaves when voice is unavailable
     * or turned off. Otherwise, when not awaiting a replacement, not manually
     * left, and currently OFF/FAILED, honours the auto-join and wait-for-others
     * preferences by staying off, waiting, or dialing.
     */
    private fun reconcileSession() {
        val room = sync.room.value
        val roomName = room.room
        // Counts as in a room only when connected and the room name is non-empty.
        val inRoom = room.status == ConnectionStatus.CONNECTED && roomName.isNotEmpty()
        // A different room resets the per-room latches.
        if (!inRoom) {
            currentRoom = null
            waitingForOthers = false
        } else if (roomName != currentRoom) {
            currentRoom = roomName
            leftByUser = false
            waitingForOthers = false
        }

        val want = room.yarmiplay.voiceAvailable && settings.value.voiceChat
        val state = _ui.value

        if (!want) {
            // Reset the manual-leave latch so it never blocks a later join, and
            // tear down a live session.
            leftByUser = false
            waitingForOthers = false
            if (state.connection != VoiceConnection.OFF) {
                sync.client?.leaveVoice()
                tearDown(VoiceConnection.OFF, null)
            }
            return
        }

        // A replacement session is expected, so dialing now would race it.
        if (awaitingReplace) return
        if (leftByUser) return

        // A join is in flight or already live: don't re-dial.
        if (state.connection != VoiceConnection.OFF && state.connection != VoiceConnection.FAILED) return
        val autoJoin = settings.value.voiceAutoJoin
        val waitEmpty = settings.value.voiceWaitToJoinEmptyRoom
        val hasOthers = room.others.isNotEmpty()

        if (!autoJoin) {
            // Fully manual: stay OFF and let the user join with a tap.
            waitingForOthers = false
            // A FAILED state that already has a status line is left untouched. An OFF state keeps
            // its existing line (for example "Left voice") and shows the join prompt only when
            // there is none.
            if (state.statusLine == null || state.connection == VoiceConnection.OFF) {
                _ui.update {
                    it.copy(
                        connection = VoiceConnection.OFF,
                        statusLine = it.statusLine ?: "Not in voice — tap Join voice to talk",
                        waitingForOthers = false,
                    )
                }
            }
            return
        }

        // Auto-join is on. Defer only when the room is empty AND the user asked
        // to wait for someone to join.
        if (!hasOthers && waitEmpty) {
            waitingForOthers = true
            _ui.update {
                it.copy(
                    connection = VoiceConnection.OFF,
                    waitingForOthers = true,
                    statusLine = "Room is empty — voice will connect when someone joins",
                )
            }
            return
        }
        waitingForOthers = false
        startJoin()
    }

    private fun startJoin() {
        // Without a voice descriptor there is nothing to dial.
        val voice = sync.room.value.yarmiplay.voice ?: return
        val desc = voice
        val client = sync.client

        // Refuse to dial inside the retry window after a failure so a
        // persistent error can't hot-loop.
        val now = System.currentTimeMillis()
        // Inside the window after a failure, the dial is refused only while still FAILED. For
        // example, a failure at t and a retry at t+4000 gives 4000 < 10000, so nothing happens. An
        // explicit [join] zeroes [lastFailAtMs] to get past this.
        if (now - lastFailAtMs < RETRY_DELAY_MS && _ui.value.connection == VoiceConnection.FAILED) return

        // Only one join may be in flight; an earlier one is cancelled first.
        connectJob?.cancel()
        talkLatched = false
        pttHeld = false
        connectJob = scope.launch {
            _ui.update {
                it.copy(
                    connection = VoiceConnection.CONNECTING,
                    talking = false,
                    talkLatched = false,
                    statusLine = "Connecting voice…",
                    permanentlyDenied = false,
                    waitingForOthers = false,
                )
            }

            // Decide how this device can capture before signalling the join.
            val capture = engine.detectCapture()
            _ui.update {
                it.copy(
                    talkLatched = false,
                    capture = capture,
                    statusLine = statusFor(capture, false, effectiveTalkMode(settings.value)),
                )
            }

            client?.joinVoice(desc.version, desc.usesSyncplayMux)
        }
    }

    /**
     * Precedence: no capture first, then latched. Open mic with nothing latched yields no status
     * line.
     */
    private fun statusFor(capture: VoiceCaptureKind, latched: Boolean, mode: VoiceTalkMode): String? =
        when {
            capture == VoiceCaptureKind.NONE -> "No microphone available — listening only"
            latched -> "Mic live"
            mode == VoiceTalkMode.TOGGLE -> "Mic off — press Mic to talk"
            mode == VoiceTalkMode.PUSH_TO_TALK -> "Hold to talk"
            else -> null
        }

    /** React to the client's voice lifecycle. */
    internal fun onEvent(event: SyncplayEvent) {
        when (event) {
            is SyncplayEvent.VoiceJoined -> scope.launch { onJoined(event) }
            is SyncplayEvent.VoiceClosed -> onClosed(event.reason, event.message)
            is SyncplayEvent.VoicePeersChanged -> onPeers(event.peers)
            is SyncplayEvent.VoiceActivity -> Unit
            // The room connection is gone: reset the per-room latches and tear
            // the voice session down locally.
            is SyncplayEvent.Disconnected, SyncplayEvent.SessionEnded -> {
                currentRoom = null
                waitingForOthers = false
                tearDown(VoiceConnection.OFF, null)
            }
            else -> Unit
        }
    }

    private fun onClosed(reason: VoiceClosedReason, message: String?) {
        when (reason) {
            // The session moved to a new connection: drop the engine and wait
            // for the fresh join.
            VoiceClosedReason.REPLACED -> {
                // Unlike [tearDown], this keeps the peers and participant id. [awaitingReplace]
                // blocks the reconciler until the next VoiceJoined or a teardown clears it.
                awaitingReplace = true
                engine.disconnect()
                sync.client?.voiceMux()?.setOnPacket(null)
                _ui.update {
                    it.copy(
                        connection = VoiceConnection.CONNECTING,
                        talking = false,
                        talkLatched = false,
                        statusLine = "Reconnecting voice…",
                    )
                }
            }

            VoiceClosedReason.ROOM -> {
                // The user didn't ask to leave — clear the latch and let the
                // reconciler rejoin if preconditions still hold.
                leftByUser = false
                // Teardown sets OFF first, so the reconciler is allowed to dial again.
                tearDown(VoiceConnection.OFF, null)
                val s = sync.room.value.yarmiplay
                if (s.voiceAvailable && settings.value.voiceChat) reconcileSession()
            }

            // FULL and VERSION record the failure time but arm no retry. Only ERROR and a failed
            // connect do that.
            VoiceClosedReason.FULL -> tearDown(VoiceConnection.FAILED, "Voice room is full").also {
                lastFailAtMs = System.currentTimeMillis()
            }
            // A blank server message falls back to the generic text.
            VoiceClosedReason.DISABLED -> tearDown(
                VoiceConnection.OFF, message?.takeIf { it.isNotBlank() } ?: "voice disabled on this server",
            )
            VoiceClosedReason.VANILLA -> tearDown(VoiceConnection.OFF, "Voice chat turned off on the server")
            VoiceClosedReason.VERSION -> tearDown(VoiceConnection.FAILED, "Voice version not supported").also {
                lastFailAtMs = System.currentTimeMillis()
            }
            VoiceClosedReason.ERROR -> {
                // Recorded before teardown and retry, so the retry window starts from this
                // failure.
                lastFailAtMs = System.currentTimeMillis()
                tearDown(VoiceConnection.FAILED, message?.takeIf { it.isNotBlank() } ?: "Voice disconnected")
                scheduleRetry()
            }
            VoiceClosedReason.LEFT -> tearDown(VoiceConnection.OFF, "Left voice")
            VoiceClosedReason.UNKNOWN -> tearDown(VoiceConnection.OFF, "Voice disconnected")
        }
    }

    /**
     * Arm a one-shot retry after [RETRY_DELAY_MS]: if the session is still FAILED,
     * not manually left, and the room still has voice on, re-dial.
     */
    private fun scheduleRetry() {
        // At most one retry is pending; a new failure restarts the delay.
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(RETRY_DELAY_MS)
            // A manual leave during the delay wins over the retry.
            if (leftByUser) return@launch
            if (_ui.value.connection == VoiceConnection.FAILED) {
                val s = sync.room.value.yarmiplay
                // [lastFailAtMs] was recorded before this retry was armed, so after the full delay
                // the window check in [startJoin] passes: now - lastFailAtMs >= RETRY_DELAY_MS.
                if (s.voiceAvailable && settings.value.voiceChat) startJoin()
            }
        }
    }

    private suspend fun onJoined(event: SyncplayEvent.VoiceJoined) {
        // Cleared before any early return, so a join that can't proceed still unblocks the
        // reconciler.
        awaitingReplace = false
        val server = sync.server ?: return
        // Host is the part before the first ':'. For example, "host:8999" gives "host". An empty
        // host aborts the join.
        val host = server.substringBefore(':').ifEmpty { return }
        val client = sync.client ?: return
        val room = sync.room.value
        val voice = room.yarmiplay.voice
        // Port: the join frame first, then the voice descriptor, then the
        // Syncplay port, then 8999.
        val port = event.port
            ?: voice?.port
            ?: client.config.port.takeIf { it > 0 }
            ?: 8999
        // Secure when the room uses TLS or the session base URL starts with "https".
        val secure = room.tls || client.session.value?.baseUrl?.startsWith("https") == true
        val syncplayMux = event.usesSyncplayMux || voice?.usesSyncplayMux == true
        // Media rides the Syncplay connection when muxed, or when the descriptor
        // is version 2+ or names the "yv1-syncplay" transport.
        val overSyncplay = syncplayMux ||
            voice?.let { it.version >= 2 || it.transport.equals("yv1-syncplay", ignoreCase = true) } == true
        // The packet mux is passed only for a true Syncplay mux. Descriptor-based Syncplay
        // transport gets a null mux.
        val mux = if (syncplayMux) client.voiceMux() else null
        val params = VoiceMediaParams(
            host = host,
            token = event.token,
            key = event.key,
            provider = event.provider,
            appId = event.appId,
            lobbyId = event.lobbyId,
            lobbySecret = event.lobbySecret,
            udpPort = event.udpPort,
            tcpPort = event.tcpPort,
            fingerprint = event.fingerprint.ifEmpty { voice?.fingerprint ?: "" },
            wsPath = event.wsPath.ifEmpty { voice?.wsPath ?: "/yarmiplay/voice" },
            maxBitrate = event.maxBitrate,
            fec = event.fec,
            dtx = event.dtx,
            clockRate = event.clockRate,
            channels = event.channels,
            ptimeMs = event.ptimeMs,
            syncplayPort = port,
            secure = secure,
            syncplayMux = overSyncplay,
            muxPackets = mux,
        )
        // Apply the capture prefs before connecting so the session starts with them.
        val s = settings.value
        // Applied before connect, then again after a successful connect, together with mute, gains
        // and devices.
        engine.setPreferredBitrate(s.voiceBitrate); engine.setPreferredStereo(s.voiceStereo)
        engine.setNoiseSuppression(s.voiceNoiseSuppression)
        engine.setEchoCancellation(s.voiceEchoCancellation); engine.setAutoGainControl(s.voiceAgc)
        engine.setAiNoiseSuppression(s.voiceAiNoiseSuppression)
        val joined = engine.connect(params)
        // On failure: record the time for the retry window, detach the mux, tear down, tell the
        // server we left, and arm one retry.
        if (!joined) {
            lastFailAtMs = System.currentTimeMillis()
            mux?.setOnPacket(null)
            tearDown(
                VoiceConnection.FAILED,
                if (overSyncplay) "Couldn't open voice on the Syncplay connection" else "Couldn't connect voice",
            )
            client.leaveVoice()
            scheduleRetry()
            return
        }

        talkLatched = false
        // Carry the (possibly-muted) transmit intent into the new transport.
        engine.setSelfMuted(selfMuted)
        engine.setInputGain(s.voiceInputGain)
        engine.setOutputGain(s.voiceOutputGain)
        engine.setNoiseSuppression(s.voiceNoiseSuppression)
        engine.setEchoCancellation(s.voiceEchoCancellation)
        engine.setAutoGainControl(s.voiceAgc)
        engine.setAiNoiseSuppression(s.voiceAiNoiseSuppression)
        engine.setInputDeviceId(s.voiceInputDeviceId.ifEmpty { null })
        engine.setOutputDeviceId(s.voiceOutputDeviceId.ifEmpty { null })
        // Peers listed while the transport was opening had no session to take their mute and volume.
        for (p in lastPeers) applyPeerAudio(p.username, p.participantId)

        // Publish the connected state and offer the TV tap-mic hint if due.
        val hintShown = s.voiceTvMicHintShown
        _ui.update {
            val remoteKeyLabel = s.voiceTvRemoteKeyLabel.ifBlank { it.remoteKeyLabel }
            val connected = it.copy(
                connection = VoiceConnection.CONNECTED,
                talkLatched = false,
                participantId = event.participantId,
                statusLine = statusFor(it.capture, false, it.talkMode),
                aiFallbackNotice = engine.statusNotice(),
                remoteKeyLabel = remoteKeyLabel,
            )
            maybeOfferHint(connected, hintShown)
        }
        // Must run after CONNECTED is published: [computeWantTransmitting] requires CONNECTED in
        // [_ui].
        updateTransmitting()
        // Playback may already be running when the session opens.
        onPlaybackPlayingChanged(playbackPlaying)
    }

    private fun onPeers(peers: List<VoicePeer>) {
        val s = settings.value
        val me = _ui.value.participantId
        // Our own participant id is excluded, so our own arrival never plays the join sound. After
        // [tearDown] empties [lastPeers], the first peer list plays JOIN once for everyone already
        // present.
        val othersBefore = lastPeers.map { it.participantId }.filter { it != me }.toSet()
        val othersAfter = peers.map { it.participantId }.filter { it != me }.toSet()
        if (s.voiceJoinLeaveSounds) {
            val vol = s.voiceJoinLeaveVolume
            if ((othersAfter - othersBefore).isNotEmpty()) engine.playSound(VoiceSound.JOIN, vol)
            if ((othersBefore - othersAfter).isNotEmpty() && lastPeers.isNotEmpty()) {
                engine.playSound(VoiceSound.LEAVE, vol)
            }
        }
        lastPeers = peers
        _ui.update { it.copy(peers = peers) }
        // Apply each peer's persisted mute/volume.
        for (p in peers) applyPeerAudio(p.username, p.participantId)
    }

    /**
     * Apply a peer's persisted mute and volume to the engine. When
     * [participantId] is null it is looked up from the current peers; nothing
     * happens if the peer isn't present.
     */
    private fun applyPeerAudio(username: String, participantId: String? = null) {
        // With no stored prefs, the defaults of [VoicePeerPrefs] are applied.
        val p = settings.value.voicePeerPrefs[username] ?: VoicePeerPrefs()
        // Looks up the first current peer with this username; if none, nothing is applied.
        val id = participantId ?: _ui.value.peers.firstOrNull { it.username == username }?.participantId
            ?: return
        engine.setPeerMuted(id, p.muted)
        engine.setPeerVolume(id, p.volume)
    }

    /** Play the mic on/off cue, quieter than the join/leave sounds. */
    private fun playMicCue(on: Boolean) {
        // Example: a join/leave volume of 0.8 gives 0.56. A volume of 2 gives 1.4, clamped to 1.
        val vol = (settings.value.voiceJoinLeaveVolume * MIC_CUE_VOLUME_SCALE).coerceIn(0f, 1f)
        engine.playSound(if (on) VoiceSound.MIC_ON else VoiceSound.MIC_OFF, vol)
    }

    /** Whether outbound audio SHOULD be transmitting right now. */
    private fun computeWantTransmitting(): Boolean {
        val s = _ui.value
        val mode = s.talkMode
        // Transmits only when unmuted, connected, able to capture and allowed the mic, and then
        // per mode.
        return !selfMuted && s.connection == VoiceConnection.CONNECTED && s.capture != VoiceCaptureKind.NONE &&
            (engine.hasMicPermission() || micPermissions.granted()) &&
            when (mode) {
                VoiceTalkMode.PUSH_TO_TALK -> pttHeld
                VoiceTalkMode.TOGGLE -> talkLatched
                VoiceTalkMode.OPEN_MIC -> true
            }
    }

    private fun updateTransmitting() {
        val s = _ui.value
        val mode = s.talkMode
        val talking = computeWantTransmitting()
        _ui.update {
            it.copy(
                talking = talking,
                talkLatched = talkLatched,
                statusLine = statusFor(it.capture, talkLatched, mode),
            )
        }
        // A closed transmit path shows a zero self-preview level.
        if (!talking) _captureLevel.value = 0f
        applyTransmitEngine(talking, alsoSelfMuted = null)
    }

    /**
     * Forward the transmit intent to the engine under [transmitMutex] on the
     * default dispatcher. The voice-activity mode is read from the current
     * [_ui] state when the block runs; [alsoSelfMuted], when non-null, is
     * applied in the same locked block.
     */
    private fun applyTransmitEngine(wantTransmit: Boolean, alsoSelfMuted: Boolean?) {
        // Engine calls run asynchronously. The mutex keeps one update's mode, mute and transmit
        // calls from interleaving with another's.
        scope.launch(Dispatchers.Default) {
            transmitMutex.withLock {
                // Talk mode is read when the locked block runs, not when the update was requested.
                engine.setVoiceActivityMode(_ui.value.talkMode == VoiceTalkMode.OPEN_MIC)
                if (alsoSelfMuted != null) engine.setSelfMuted(alsoSelfMuted)
                engine.setTransmitting(wantTransmit)
            }
        }
    }

    /** Release the engine and reset the session state to [connection], with
     *  [status] as the new status line. */
    private fun tearDown(connection: VoiceConnection, status: String?) {
        // Stops an in-flight join so it does not keep driving the session being torn down.
        connectJob?.cancel(); connectJob = null
        awaitingReplace = false
        // Detaches the mux packet handler before the engine is released.
        sync.client?.voiceMux()?.setOnPacket(null)
        engine.disconnect()
        // A torn-down session owns no mic: close the standalone test too.
        _micTestActive.value = false
        _micTestLevel.value = 0f
        // An empty list makes the next peer list count everyone as newly joined.
        lastPeers = emptyList()
        pttHeld = false
        talkLatched = false
        waitingForOthers = false
        _ui.update {
            it.copy(
                connection = connection,
                talking = false,
                talkLatched = false,
                participantId = null,
                peers = emptyList(),
                speakingIds = emptySet(),
                receivingNames = emptyList(),
                statusLine = status,
                showMicHint = false,
                permanentlyDenied = false,
                waitingForOthers = false,
            )
        }
    }

    private companion object {
        /** Minimum interval between automatic re-dials after a voice failure. */
        const val RETRY_DELAY_MS = 10_000L

        /** Mic cue volume relative to the join/leave volume. */
        const val MIC_CUE_VOLUME_SCALE = 0.7f
    }
}
