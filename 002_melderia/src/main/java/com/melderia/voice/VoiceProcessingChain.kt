/*
 * Describes and validates which echo cancellation (AEC), gain control (AGC) and noise suppression
 * (NS) stage runs on voice capture. The companion's build picks each backend from the platform,
 * the user toggles and what is available, and the init block rejects any combination that breaks
 * the one-stage-per-kind rules. build takes one of two paths: a lobby chain (WebRTC or platform
 * effects, optionally DeepFilterNet) or a non-lobby chain (spectral NS with gated silence on
 * desktop, platform effects on Android). useLobbyCaptureChain decides which flag a caller passes.
 */
package com.melderia.voice

/** Voice capture processing chain: at most ONE AEC, ONE AGC and ONE NS stage. */
data class VoiceProcessingChain(
    val platform: VoiceChainPlatform,
    val discordLobby: Boolean,
    val aec: AecBackend,
    val agc: AgcBackend,
    val ns: NsBackend,
    val webrtcAecEnabled: Boolean,
    val platformAecEnabled: Boolean,
    val webrtcAgcEnabled: Boolean,
    val platformAgcEnabled: Boolean,
    val webrtcNsEnabled: Boolean,
    val platformNsEnabled: Boolean,
    val deepFilterNetEnabled: Boolean,
    val spectralNsEnabled: Boolean,
    val dropGatedSilence: Boolean,
    val fallbackNotice: String? = null,
) {
    /**
     * Each count is the number of true flags in its group; init requires every count to be 0 or 1.
     */
    val aecStageCount: Int
        get() = listOf(webrtcAecEnabled, platformAecEnabled).count { it }
    val agcStageCount: Int
        get() = listOf(webrtcAgcEnabled, platformAgcEnabled).count { it }
    val nsStageCount: Int
        get() = listOf(
            webrtcNsEnabled,
            platformNsEnabled,
            deepFilterNetEnabled,
            spectralNsEnabled,
        ).count { it }

    /**
     * A data class's copy() also calls the constructor, so these checks run for every instance,
     * not only those made by build.
     */
    init {
        require(aecStageCount <= 1) {
            "Hard rule violation: multiple AEC stages active (webrtc=$webrtcAecEnabled, platform=$platformAecEnabled)"
        }
        require(agcStageCount <= 1) {
            "Hard rule violation: multiple AGC stages active (webrtc=$webrtcAgcEnabled, platform=$platformAgcEnabled)"
        }
        require(nsStageCount <= 1) {
            "Hard rule violation: stacked noise suppression stages active " +
                "(webrtc=$webrtcNsEnabled, platform=$platformNsEnabled, deepfilternet=$deepFilterNetEnabled, spectral=$spectralNsEnabled)"
        }
        // The backend must be NONE exactly when no flag in its group is set; for example, aec =
        // WEBRTC with both AEC flags false fails. Which flag matches which backend is not checked.
        require((aec != AecBackend.NONE) == (aecStageCount == 1)) {
            "AEC backend ${aec.label} inconsistent with stage flags"
        }
        require((agc != AgcBackend.NONE) == (agcStageCount == 1)) {
            "AGC backend ${agc.label} inconsistent with stage flags"
        }
        require((ns != NsBackend.NONE) == (nsStageCount == 1)) {
            "NS backend ${ns.label} inconsistent with stage flags"
        }
        // build never trips these checks, because its lobby branch always sets both values false
        // and its non-lobby branch passes discordLobby = false.
        if (discordLobby) {
            require(!spectralNsEnabled) {
                "Hard rule violation: old spectral noise suppressor must never run on the Discord lobby path"
            }
            require(!dropGatedSilence) {
                "Hard rule violation: extra hard gate / frame-dropping VAD must never run on the Discord lobby path"
            }
        }
    }

    /**
     * The list has a fixed AEC, AGC, NS order and includes stages whose backend is NONE.
     */
    val orderedStages: List<String>
        get() = listOf(
            "AEC=${aec.label}",
            "AGC=${agc.label}",
            "NS=${ns.label}",
        )

    fun logLine(): String =
        "voice chain: AEC=${aec.label} AGC=${agc.label} NS=${ns.label}"

    companion object {
        /**
         * The lobby chain is used outside a session, with active Discord, or during a mic test;
         * for example, inSession = true with the other two false gives false.
         */
        fun useLobbyCaptureChain(
            inSession: Boolean,
            activeDiscord: Boolean,
            micTest: Boolean,
        ): Boolean = !inSession || activeDiscord || micTest

        fun build(
            platform: VoiceChainPlatform,
            discordLobby: Boolean = true,
            echoCancellation: Boolean = true,
            autoGainControl: Boolean = true,
            noiseSuppression: Boolean = true,
            aiNoiseSuppression: Boolean = false,
            webrtcApmAvailable: Boolean = true,
            platformAecAvailable: Boolean = true,
            platformAgcAvailable: Boolean = true,
            platformNsAvailable: Boolean = true,
            deepFilterNetAvailable: Boolean = true,
            deepFilterNetFailureReason: String? = null,
        ): VoiceProcessingChain {
            // Any platform value other than these matches neither flag, so on the lobby path only
            // DeepFilterNet can be enabled for it.
            val desktop = platform == VoiceChainPlatform.DESKTOP
            val androidPlatformFx = platform == VoiceChainPlatform.ANDROID ||
                platform == VoiceChainPlatform.ANDROID_TV

            // On this path echoCancellation, autoGainControl, aiNoiseSuppression and
            // webrtcApmAvailable are ignored, and the Android AEC and AGC effects are gated on
            // noiseSuppression.
            if (!discordLobby) {
                // Non-lobby path: spectral NS with gated silence on desktop, platform effects on Android.
                val spectral = desktop && noiseSuppression
                val platformOn = androidPlatformFx && noiseSuppression
                val platformNs = platformOn && platformNsAvailable
                val platformAec = platformOn && platformAecAvailable
                val platformAgc = platformOn && platformAgcAvailable
                // desktop and androidPlatformFx cannot both be true, so at most one NS flag is set
                // here, which satisfies the NS count rule.
                val relayNs = when {
                    spectral -> NsBackend.SPECTRAL
                    platformNs -> NsBackend.PLATFORM
                    else -> NsBackend.NONE
                }
                return VoiceProcessingChain(
                    platform = platform,
                    discordLobby = false,
                    aec = if (platformAec) AecBackend.PLATFORM else AecBackend.NONE,
                    agc = if (platformAgc) AgcBackend.PLATFORM else AgcBackend.NONE,
                    ns = relayNs,
                    webrtcAecEnabled = false,
                    platformAecEnabled = platformAec,
                    webrtcAgcEnabled = false,
                    platformAgcEnabled = platformAgc,
                    webrtcNsEnabled = false,
                    platformNsEnabled = platformNs,
                    deepFilterNetEnabled = false,
                    spectralNsEnabled = spectral,
                    dropGatedSilence = spectral,
                    fallbackNotice = null,
                )
            }

            // WebRTC applies only on desktop and platform effects only on Android, so at most one
            // AEC flag is true; the same holds for AGC below.
            val webrtcAec = desktop && echoCancellation && webrtcApmAvailable
            val platformAec = androidPlatformFx && echoCancellation && platformAecAvailable
            val aec = when {
                webrtcAec -> AecBackend.WEBRTC
                platformAec -> AecBackend.PLATFORM
                else -> AecBackend.NONE
            }

            val webrtcAgc = desktop && autoGainControl && webrtcApmAvailable
            val platformAgc = androidPlatformFx && autoGainControl && platformAgcAvailable
            val agc = when {
                webrtcAgc -> AgcBackend.WEBRTC
                platformAgc -> AgcBackend.PLATFORM
                else -> AgcBackend.NONE
            }

            // DeepFilterNet depends only on the request and its availability, not on platform or
            // noiseSuppression, so it can run even when standard NS is switched off.
            val aiRequested = aiNoiseSuppression
            val aiActive = aiRequested && deepFilterNetAvailable
            val aiFallbackNotice = aiRequested && !deepFilterNetAvailable

            val deepFilterNetEnabled = aiActive
            // The !aiActive guard keeps the standard NS stages off while DeepFilterNet runs, so
            // the NS count stays at or below 1.
            val webrtcNs = !aiActive && desktop && noiseSuppression && webrtcApmAvailable
            val platformNs = !aiActive && androidPlatformFx && noiseSuppression && platformNsAvailable
            val spectralNsEnabled = false

            val ns = when {
                deepFilterNetEnabled -> NsBackend.DEEPFILTERNET
                webrtcNs -> NsBackend.WEBRTC
                platformNs -> NsBackend.PLATFORM
                else -> NsBackend.NONE
            }

            val notice = if (!aiFallbackNotice) {
                null
            } else {
                // A null or blank reason falls back to a generic text. For example, on Android
                // with AI requested but unavailable, reason "" and platform NS available, the
                // notice reads "AI noise suppression unavailable (model or native library
                // unavailable); using standard noise suppression".
                val reason = deepFilterNetFailureReason?.takeIf { it.isNotBlank() }
                    ?: "model or native library unavailable"
                val fallback = when (ns) {
                    NsBackend.WEBRTC, NsBackend.PLATFORM -> "using standard noise suppression"
                    else -> "AI noise suppression off"
                }
                "AI noise suppression unavailable ($reason); $fallback"
            }

            // The spectral stage and dropGatedSilence stay false on this path, matching the lobby
            // checks in init.
            return VoiceProcessingChain(
                platform = platform,
                discordLobby = discordLobby,
                aec = aec,
                agc = agc,
                ns = ns,
                webrtcAecEnabled = webrtcAec,
                platformAecEnabled = platformAec,
                webrtcAgcEnabled = webrtcAgc,
                platformAgcEnabled = platformAgc,
                webrtcNsEnabled = webrtcNs,
                platformNsEnabled = platformNs,
                deepFilterNetEnabled = deepFilterNetEnabled,
                spectralNsEnabled = spectralNsEnabled,
                dropGatedSilence = false,
                fallbackNotice = notice,
            )
        }
    }
}
