/*
 * Lays out the voice settings from the current settings value and the voice UI flow. Most changes
 * are handed to the caller's save callback as a suspend block, which either builds a saver object
 * with the new value and calls it or calls a save function. Talk mode and device picks instead go
 * straight to container.voice setters. Radio lists share one generic picker, volumes use a slider
 * that keeps a local value until it is released, and the mic test row reads its own state flows
 * from the voice service.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.data.VoiceNoiseMode
import com.melderia.data.VoiceTalkMode
import com.melderia.ui.theme.AppColors
import kotlin.math.roundToInt

/**
 * Settings › Voice: voice in rooms and when to join, auto-mute, how the mic opens, the microphone
 * and speaker with their volumes, noise processing, the mic test and the join/leave sounds.
 */
@Composable
internal fun VoiceSettings(container: AppContainer, save: (suspend () -> Unit) -> Unit) {
    // Reading .value on the collected state still subscribes, so any settings change recomposes
    // the whole section.
    val settings = container.settings.collectAsStateWithLifecycle().value
    val voiceUi by container.voice.ui.collectAsStateWithLifecycle()
    SettingSwitch("Voice chat in rooms", "Talk in rooms whose server offers voice", settings.voiceChat, "voice_chat") {
        // Each saver is built with the container and the new value and then called; the save
        // callback decides where and when that suspend block runs.
        save { VoiceChatSaver(container, it)() }
    }
    SettingSwitch("Join voice automatically", null, settings.voiceAutoJoin, "voice_auto_join") { save { VoiceAutoJoinSaver(container, it)() } }
    SettingSwitch("Wait for someone else", "In an empty room, join voice when another person comes in",
        settings.voiceWaitToJoinEmptyRoom, "voice_wait_empty_room") { save { VoiceWaitToJoinEmptyRoomSaver(container, it)() } }
    SettingSwitch("Mute the mic while a video plays", null, settings.voiceAutoMuteWhenPlaying, "voice_auto_mute") {
        save { VoiceAutoMuteWhenPlayingSaver(container, it)() }
    }
    SettingSwitch("Unmute it on pause", null, settings.voiceAutoUnmuteWhenPaused, "voice_auto_unmute") {
        save { VoiceAutoUnmuteWhenPausedSaver(container, it)() }
    }
    Text("The mic (Ctrl+M)")
    // Talk mode skips the save callback and goes through the voice service's setter.
    Choices(VoiceTalkMode.entries, settings.voiceTalkMode, { "voice_talk_${it.name}" }, ::talkModeLabel) { container.voice.setTalkMode(it) }

    Text("Microphone")
    // remember without a key lists the devices once while this section stays composed, so a device
    // plugged in later appears only after the section is composed again.
    val inputs = remember { container.voice.listInputDevices() }
    // Labels are looked up by id in the same list the ids came from. If the saved device id is not
    // in the list, no row is selected.
    Choices(inputs.map { it.id }, settings.voiceInputDeviceId, { "voice_input_$it" }, { id -> inputs.first { it.id == id }.label }) {
        container.voice.setInputDeviceId(it)
    }
    // A maximum of 2f lets the gain reach 200 %.
    VolumeSlider("Microphone volume", settings.voiceInputGain, 2f, "voice_input_gain") { save { VoiceInputGainSaver(container, it)() } }
    Text("Speaker")
    val outputs = remember { container.voice.listOutputDevices() }
    Choices(outputs.map { it.id }, settings.voiceOutputDeviceId, { "voice_output_$it" }, { id -> outputs.first { it.id == id }.label }) {
        container.voice.setOutputDeviceId(it)
    }
    VolumeSlider("Voice volume", settings.voiceOutputGain, 2f, "voice_output_gain") { save { VoiceOutputGainSaver(container, it)() } }

    Text("Noise suppression")
    // The noise mode is saved through a plain suspend function instead of a saver object.
    Choices(VoiceNoiseMode.entries, settings.voiceNoiseMode, { "voice_noise_${it.name}" }, ::noiseModeLabel) { save { saveVoiceNoiseMode(container, it) } }
    Text("Room voice uses the standard suppressor with its silence gate; AI, echo cancellation and gain control (WebRTC) work in the mic test",
        color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
    SettingSwitch("Echo cancellation", null, settings.voiceEchoCancellation, "voice_echo_cancellation") { save { saveVoiceEchoCancellation(container, it) } }
    SettingSwitch("Level my voice", "Automatic gain control", settings.voiceAgc, "voice_agc") { save { saveVoiceAgc(container, it) } }
    SettingSwitch("Stereo", "Where the server allows it", settings.voiceStereo, "voice_stereo") { save { saveVoiceStereo(container, it) } }
    Text("Quality")
    // Values are in bits per second, and the label divides by 1000: 64_000 reads "64 kbps". A
    // saved rate outside these four leaves no row selected.
    Choices(listOf(32_000, 64_000, 96_000, 128_000), settings.voiceBitrate, { "voice_bitrate_$it" }, { "${it / 1000} kbps" }) {
        save { saveVoiceBitrate(container, it) }
    }

    // The fallback notice from the voice UI state is passed down and shown under the mic test.
    MicTestRow(container, voiceUi.aiFallbackNotice)
    SettingSwitch("Join and leave sounds", null, settings.voiceJoinLeaveSounds, "voice_join_leave_sounds") {
        save { VoiceJoinLeaveSoundsSaver(container, it)() }
    }
    // A maximum of 1f caps the join and leave sound volume at 100 %.
    VolumeSlider("Sound volume", settings.voiceJoinLeaveVolume, 1f, "voice_join_leave_volume") { save { VoiceJoinLeaveVolumeSaver(container, it)() } }
}

/** The mic test: your voice back through the speaker, nothing sent; its level, and the processing's notice. */
@Composable
private fun MicTestRow(container: AppContainer, notice: String?) {
    val active by container.voice.micTestActive.collectAsStateWithLifecycle()
    val level by container.voice.micTestLevel.collectAsStateWithLifecycle()
    // Keyed on Unit, so this runs once when the row enters composition, and its result is the
    // cleanup that runs when the row leaves.
    DisposableEffect(Unit) { MicTestRowDisposable(container) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Mic test")
            Text("Hear yourself through the speaker; nothing is sent", color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
        }
        // The same button starts and stops the test, and its label follows the active flag.
        TextButton(onClick = container.voice::toggleMicTest, modifier = Modifier.testTag("voice_mic_test")) { Text(if (active) "Stop" else "Test") }
    }
    // The level bar exists only while the test runs.
    if (active) LinearProgressIndicator(progress = { level }, modifier = Modifier.fillMaxWidth().testTag("voice_mic_test_level"))
    notice?.let { Text(it, color = AppColors.textDim, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("voice_notice")) }
}

/**
 * A radio list: each row is one choice, and clicking anywhere on the row reports that choice to
 * onPick.
 */
@Composable
private fun <T> Choices(choices: List<T>, chosen: T, tag: (T) -> String, label: (T) -> String, onPick: (T) -> Unit) {
    choices.forEach { choice ->
        Row(Modifier.fillMaxWidth().clickable { onPick(choice) }.testTag(tag(choice)), verticalAlignment = Alignment.CenterVertically) {
            // onClick = null leaves the click to the row, so the button is not a separate target.
            // Selection is by equality, which compares Ints by value and enum entries by identity.
            RadioButton(selected = choice == chosen, onClick = null)
            Spacer(Modifier.width(12.dp))
            Text(label(choice))
        }
    }
}

/** A volume (100 % is as recorded or sent), saved when the slider is let go. */
@Composable
private fun VolumeSlider(title: String, value: Float, max: Float, tag: String, onDone: (Float) -> Unit) {
    // Keyed on value, so when the stored setting changes the local value resets to it; while
    // dragging, only this local state moves.
    var shown by remember(value) { mutableFloatStateOf(value) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        // The fraction is shown as a rounded percentage: 1.37 reads "137 %".
        Text("${(shown * 100).roundToInt()} %", color = AppColors.textDim)
    }
    // onValueChangeFinished fires on release, so one save is made per drag instead of one per
    // step.
    Slider(shown, { shown = it }, Modifier.testTag(tag), valueRange = 0f..max, onValueChangeFinished = { onDone(shown) })
}

/**
 * An exhaustive when over the enum, so adding a talk mode fails to compile until it gets a label.
 */
private fun talkModeLabel(mode: VoiceTalkMode): String = when (mode) {
    VoiceTalkMode.OPEN_MIC -> "Open: on while unmuted"
    VoiceTalkMode.TOGGLE -> "Toggle: press to talk, press again to stop"
    VoiceTalkMode.PUSH_TO_TALK -> "Push to talk: hold the mic in the room panel"
}

/**
 * Exhaustive in the same way for noise modes.
 */
private fun noiseModeLabel(mode: VoiceNoiseMode): String = when (mode) {
    VoiceNoiseMode.OFF -> "Off"
    VoiceNoiseMode.STANDARD -> "Standard"
    VoiceNoiseMode.AI -> "AI (DeepFilterNet, when its model is installed; otherwise standard)"
}
