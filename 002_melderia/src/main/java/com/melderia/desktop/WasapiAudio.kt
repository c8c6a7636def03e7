package com.melderia.desktop

// STAND-IN: this build carries no WASAPI binding. WasapiAudio reports WASAPI unavailable on every
// system (Windows too), so DesktopVoiceEngine plays and records voice through JavaSound.

internal fun isWindows(): Boolean = System.getProperty("os.name").orEmpty().startsWith("Windows")

/** WASAPI shared-mode output: mono 48 kHz. */
internal interface WasapiRender {
    val sampleRate: Int
    fun writeMono48k(pcm: ShortArray)
    fun close()
}

/** WASAPI shared-mode input: mono 48 kHz chunks, empty when none is ready. */
internal interface WasapiCapture {
    fun readMono48k(): ShortArray
    fun close()
}

/** Opens nothing: null means "unavailable", and the caller falls back to JavaSound. */
internal object WasapiAudio {
    fun openRender(): WasapiRender? = null
    fun openCapture(): WasapiCapture? = null
}
