package com.melderia.device

import com.melderia.syncplay.Yarmiplay

/**
 * Per-server device keys. The private key is not exposed:
 * [sign] is the only way to use it.
 */
interface DeviceKeyStore {
    /** Public key for [serverId]. */
    fun publicKey(serverId: String): ByteArray

    /** Signature over [message] by [serverId]'s private key. */
    fun sign(serverId: String, message: ByteArray): ByteArray

    /** Destroy [serverId]'s keypair. */
    fun forget(serverId: String)

    companion object {
        /** Rejects server ids that [Yarmiplay.isValidServerId] does not accept. */
        fun checked(serverId: String): String {
            // require throws IllegalArgumentException, and its message leaves out the rejected id.
            require(Yarmiplay.isValidServerId(serverId)) { "Invalid server id" }
            // Returns the same id unchanged, so a caller can wrap an argument inline.
            return serverId
        }
    }
}
