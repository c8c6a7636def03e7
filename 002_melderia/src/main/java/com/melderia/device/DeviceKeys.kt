package com.melderia.device

import com.melderia.syncplay.DeviceAuth

/**
 * App-facing view of the device identity: the bridge between the opaque
 * [DeviceKeyStore] and the syncplay [DeviceAuth]. The private key
 * never leaves the store.
 */
class DeviceKeys(
    private val store: DeviceKeyStore,
    /** Display name supplier; read on each use. */
    private val name: () -> String,
) : DeviceAuth {
    /**
     * Trimmed before truncation, so surrounding whitespace never counts toward the 60-character
     * cap; a blank name yields an empty string.
     */
    override val deviceName: String get() = name().trim().take(NAME_MAX)

    override fun publicKey(serverId: String): ByteArray = store.publicKey(serverId)

    override fun sign(serverId: String, message: ByteArray): ByteArray =
        store.sign(serverId, message)

    private companion object { const val NAME_MAX = 60 }
}
