/*
 * Lists Java Sound mixers that can capture or play 16-bit signed little-endian PCM, and opens
 * started lines on them. Device listing and line opening both rely on mixersSupporting, which
 * keeps mixers able to carry a PCM line at some preferred rate and ranks them by a text-based
 * score. openPcmLine walks the preferred rates and, for each rate, three buffer sizes. For each
 * attempt it gets a line through openLine, then opens and starts it, and closes it again on
 * failure. Device ids are mixer names, and a null or empty id selects the default.
 */
package com.melderia.voice

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import kotlin.math.roundToInt

/**
 * 48 kHz mono S16LE by default; other rates are negotiated when a device refuses it.
 */
object JvmVoiceDevices {
    /**
     * Arguments are sample rate, bits per sample, channels, signed, big-endian; the final false
     * makes samples little-endian.
     */
    val pcm48Mono: AudioFormat =
        AudioFormat(
            48_000f,
            16,
            1,
            true,
            false,
        )

    /** Preferred rates, tried in order starting with 48 kHz. */
    val preferredRates = intArrayOf(48_000, 44_100, 32_000, 96_000, 16_000)

    const val LOW_LATENCY_BUFFER_FRAMES = 2
    const val FALLBACK_BUFFER_FRAMES = 4

    /**
     * Same 16-bit signed little-endian layout as pcm48Mono; only the rate and the channel count
     * vary.
     */
    fun formatForRate(sampleRate: Int, channels: Int = 1): AudioFormat =
        AudioFormat(sampleRate.toFloat(), 16, channels, true, false)

    /**
     * The result always begins with an entry whose id is empty, which openLine treats as "pick any
     * suitable mixer".
     */
    fun listInputs(): List<JvmAudioDevice> = listMixers(target = true)

    fun listOutputs(): List<JvmAudioDevice> = listMixers(target = false)

    /**
     * Null means every rate and buffer attempt failed or the line was not a TargetDataLine; a
     * returned line is already started.
     */
    fun openCapture(deviceId: String?, frameSamples: Int): TargetDataLine? =
        openPcmLine(deviceId, frameSamples, target = true) as? TargetDataLine

    fun openCapture(deviceId: String?, frameSamples: Int, channels: Int): TargetDataLine? =
        openPcmLine(deviceId, frameSamples, target = true, channels = channels) as? TargetDataLine

    fun openPlayback(deviceId: String?, frameSamples: Int): SourceDataLine? =
        openPcmLine(deviceId, frameSamples, target = false) as? SourceDataLine

    fun openPlayback(deviceId: String?, frameSamples: Int, channels: Int): SourceDataLine? =
        openPcmLine(deviceId, frameSamples, target = false, channels = channels) as? SourceDataLine

    /**
     * Try multiple sample rates and buffer sizes; start the line after open.
     * Returns null when no line could be opened.
     */
    private fun openPcmLine(deviceId: String?, frameSamples: Int, target: Boolean, channels: Int = 1): Any? {
        // Zero or negative counts become mono, and three or more become stereo.
        val ch = channels.coerceIn(1, 2)
        for (rate in preferredRates) {
            val format = formatForRate(rate, ch)
            // Example: frameSamples 960 at 44 100 Hz gives 882 samples, times 2 bytes, times 2
            // channels = 3528 bytes.
            val frameBytes = frameSamplesAtRate(rate, frameSamples) * 2 * ch
            // Buffers of two and four frames are tried first; 0 selects open(format), leaving the
            // size to the line.
            for (bufBytes in intArrayOf(frameBytes * 2, frameBytes * 4, 0)) {
                val info =
                    if (target) {
                        DataLine.Info(TargetDataLine::class.java, format)
                    } else {
                        DataLine.Info(SourceDataLine::class.java, format)
                    }
                // A null line skips only this buffer size, so the next size is tried with the same
                // format.
                val line = openLine(deviceId, info, target) ?: continue
                val opened =
                    runCatching {
                        when (line) {
                            is TargetDataLine -> {
                                // Any exception from open or start, such as
                                // LineUnavailableException, is caught by runCatching and becomes
                                // false.
                                if (bufBytes > 0) line.open(format, bufBytes) else line.open(format)
                                line.start()
                                true
                            }
                            is SourceDataLine -> {
                                if (bufBytes > 0) line.open(format, bufBytes) else line.open(format)
                                line.start()
                                true
                            }
                            else -> false
                        }
                    }.getOrDefault(false)
                if (opened) return line
                // The failed line is closed before the next attempt so it is not left held, and
                // errors from close are ignored.
                runCatching {
                    when (line) {
                        is TargetDataLine -> line.close()
                        is SourceDataLine -> line.close()
                    }
                }
            }
        }
        return null
    }

    fun isAvailable(deviceId: String?, target: Boolean): Boolean {
        // No specific device is treated as always available.
        if (deviceId.isNullOrEmpty()) return true
        return mixersSupporting(target).any { it.name == deviceId }
    }

    private fun listMixers(target: Boolean): List<JvmAudioDevice> {
        val out = mutableListOf(JvmAudioDevice("", "System default"))
        val seen = linkedSetOf<String>()
        for (info in mixersSupporting(target)) {
            val id = info.name
            // Duplicate names keep only their first entry, which after sorting is the
            // higher-priority mixer.
            if (!seen.add(id)) continue
            // The label falls back from the trimmed name to the trimmed description, then to fixed
            // text.
            val label = info.name.trim().ifEmpty { info.description.trim() }.ifEmpty { "Audio device" }
            out.add(JvmAudioDevice(id, label))
        }
        return out
    }

    /**
     * Mixers that advertise at least one PCM line at any preferred rate,
     * best default pick first.
     */
    private fun mixersSupporting(target: Boolean): List<Mixer.Info> =
        AudioSystem.getMixerInfo()
            .filter { mi ->
                val mixer = runCatching { AudioSystem.getMixer(mi) }.getOrNull() ?: return@filter false
                // Only mono formats are probed here, whatever channel count is later requested.
                preferredRates.any { rate ->
                    val format = formatForRate(rate)
                    val want =
                        if (target) {
                            DataLine.Info(TargetDataLine::class.java, format)
                        } else {
                            DataLine.Info(SourceDataLine::class.java, format)
                        }
                    // If isLineSupported says no or throws, the mixer's advertised line infos are
                    // checked for a match in either direction.
                    runCatching { mixer.isLineSupported(want) }.getOrDefault(false) ||
                        runCatching {
                            val lines = if (target) mixer.targetLineInfo else mixer.sourceLineInfo
                            lines.any { want.matches(it) || it.matches(want) }
                        }.getOrDefault(false)
                }
            }
            .sortedByDescending { lowLatencyMixerPriority(it) }

    /**
     * Higher value = better default pick. Virtual meta-port / Java Sound Audio Engine mixers are last resort.
     */
    private fun lowLatencyMixerPriority(info: Mixer.Info): Int {
        // Lowercasing makes the checks case-insensitive, and the first matching branch wins: "Port
        // Speakers (WASAPI)" hits "port " and scores -5.
        val text = "${info.name} ${info.description} ${info.vendor}".lowercase()
        return when {
            text.contains("java sound audio engine") -> -10
            text.contains("port ") -> -5
            text.contains("wasapi") || text.contains("coreaudio") || text.contains("pipewire") -> 20
            text.contains("default") || text.contains("primary") ||
                text.contains("direct") || text.contains("pulse") -> 10
            else -> 0
        }
    }

    private fun openLine(
        deviceId: String?,
        info: DataLine.Info,
        target: Boolean,
    ): Any? {
        // A named device must match a mixer name exactly, and a miss returns null with no fallback
        // to other mixers.
        if (!deviceId.isNullOrEmpty()) {
            val mixerInfo = AudioSystem.getMixerInfo().firstOrNull { it.name == deviceId } ?: return null
            val mixer = runCatching { AudioSystem.getMixer(mixerInfo) }.getOrNull() ?: return null
            return runCatching { mixer.getLine(info) }.getOrNull()
        }

        // Without a name, mixers are tried in priority order and AudioSystem.getLine is the last
        // resort.
        for (mi in mixersSupporting(target)) {
            val line = runCatching { AudioSystem.getMixer(mi).getLine(info) }.getOrNull()
            if (line != null) return line
        }

        return runCatching { AudioSystem.getLine(info) }.getOrNull()
    }

    /** Scale the 48 kHz-oriented frameSamples to another sample rate. */
    fun frameSamplesAtRate(sampleRate: Int, baseFrameSamples48k: Int = 960): Int {
        // Example: 16 kHz with the default 960 gives 320, while a base of 240 at 16 kHz gives 80,
        // which is raised to 160.
        val samples =
            (sampleRate.toDouble() * baseFrameSamples48k.toDouble() / 48_000.0).roundToInt()
        return samples.coerceAtLeast(160)
    }
}
