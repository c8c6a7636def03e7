package com.melderia.voice

/**
 * Platform a voice chain runs on, with its label.
 */
enum class VoiceChainPlatform(val label: String) {
    DESKTOP("desktop"),
    ANDROID("android"),
    /**
     * The label is hyphenated and lowercase, unlike the constant name.
     */
    ANDROID_TV("android-tv"),
}
