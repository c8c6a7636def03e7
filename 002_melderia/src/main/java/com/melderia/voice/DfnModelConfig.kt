/*
 * Turns INI-style text into a DfnModelConfig and tests it against fixed expected values. parse
 * flattens entries into "section.key" strings, reads the required integers, and returns null on
 * blank input or any missing or non-numeric key.
 */
package com.melderia.voice

data class DfnModelConfig(
    val sampleRate: Int,
    val fftSize: Int,
    val hopSize: Int,
    val nbErb: Int,
    val nbDf: Int,
    val dfOrder: Int,
    val convLookahead: Int,
    val dfLookahead: Int,
) {
    /**
     * Sample rate and frame sizes must match exactly; only dfOrder and the lookaheads may vary.
     */
    fun matchesBundledRuntime(): Boolean =
        sampleRate == 48000 &&
            fftSize == 960 &&
            hopSize == 480 &&
            nbErb == 32 &&
            nbDf == 96 &&
            dfOrder > 0 &&
            convLookahead >= 0 &&
            dfLookahead >= 0

    companion object {
        fun parse(ini: String?): DfnModelConfig? {
            if (ini.isNullOrBlank()) return null
            val values = HashMap<String, String>()
            var section = ""
            for (raw in ini.lineSequence()) {
                // Comment markers are cut anywhere in a line, so a value containing # or ; is
                // truncated.
                val line = raw.substringBefore('#').substringBefore(';').trim()
                if (line.isEmpty()) continue
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length - 1).trim()
                    continue
                }
                val eq = line.indexOf('=')
                // Drops lines without '=' and lines whose key would be empty.
                if (eq <= 0) continue
                val key = line.substring(0, eq).trim()
                val value = line.substring(eq + 1).trim()
                // Keys before any section header are stored with a leading dot, e.g. ".sr".
                values["${section}.$key"] = value
            }

            fun num(key: String): Int? {
                val raw = values[key] ?: return null
                // Only text before the first comma counts, so "96, 64" gives 96.
                return raw.substringBefore(',').trim().toIntOrNull()
            }

            return DfnModelConfig(
                sampleRate = num("df.sr") ?: return null,
                fftSize = num("df.fft_size") ?: return null,
                hopSize = num("df.hop_size") ?: return null,
                nbErb = num("df.nb_erb") ?: return null,
                nbDf = num("df.nb_df") ?: return null,
                dfOrder = num("df.df_order") ?: num("deepfilternet.df_order") ?: return null,
                convLookahead = num("deepfilternet.conv_lookahead") ?: return null,
                dfLookahead = num("df.df_lookahead") ?: num("deepfilternet.df_lookahead") ?: return null,
            )
        }
    }
}
