/*
 * Overwrites the saved voice input device id when input is true, otherwise the output one.
 */
package com.melderia.voice

private class DeviceIdClearer(
    private val controller: VoiceController,
    private val input: Boolean,
) {
    suspend fun clear() {
        if (input) controller.settingsStore.saveVoiceInputDeviceId("")
        else controller.settingsStore.saveVoiceOutputDeviceId("")
    }
}
