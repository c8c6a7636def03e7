/*
 * Builds and reads YV1 datagrams. seal writes the 40-byte header with a fresh random nonce,
 * encrypts the payload with AES-256-GCM using that header as associated data, and appends the
 * ciphertext and tag. open checks size, magic and version, then decrypts against the same header,
 * so a change to any header byte fails the tag check. Both return null instead of throwing. Two
 * helpers parse a 16-char hex token and a 32-byte base64 key.
 */
package com.melderia.voice

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * YV1 packet header + AES-256-GCM seal/open. Layout (big-endian within numeric fields):
 *
 *     0       2     magic "YV"
 *     2       1     version
 *     3       1     packet type
 *     4       8     session token
 *    12       8     sender id
 *    20       4     sequence
 *    24       4     timestamp
 *    28      12     nonce
 *    40      N+16   AES-GCM(plain, aad = header[0..<40]) || 16-byte tag
 */
object Yv1Packet {
    const val VERSION: Byte = 1
    const val TYPE_AUDIO: Byte = 1
    const val TYPE_KEEPALIVE: Byte = 2
    const val TYPE_BYE: Byte = 3

    const val HEADER_LEN: Int = 40
    const val TAG_LEN: Int = 16
    const val NONCE_LEN: Int = 12
    /**
     * 40 + 16 = 56 bytes is a packet with an empty payload; only open enforces the 1200 limit, so
     * payloads over 1144 bytes seal but won't open.
     */
    const val MIN_PACKET: Int = HEADER_LEN + TAG_LEN
    const val MAX_PACKET: Int = 1200

    private val MAGIC = byteArrayOf(0x59, 0x56) // "YV"
    private val random = SecureRandom()

    data class Opened(
        val type: Byte,
        val sender: Long,
        val sequence: Int,
        val timestamp: Int,
        val plain: ByteArray
    )

    /** Seal [plain] into an encrypted YV1 datagram. Returns null on failure. */
    fun seal(
        key: ByteArray,
        type: Byte,
        token: Long,
        sender: Long,
        sequence: Int,
        timestamp: Int,
        plain: ByteArray
    ): ByteArray? {
        if (key.size != 32) return null
        // A new random nonce per packet keeps the key and nonce pair from repeating under GCM.
        val nonce = ByteArray(NONCE_LEN).also { random.nextBytes(it) }
        val header = header(type, token, sender, sequence, timestamp, nonce)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_LEN * 8, nonce)
            )
            // Binding the header as associated data authenticates token, sender, sequence,
            // timestamp and nonce without encrypting them.
            cipher.updateAAD(header)
            // doFinal returns ciphertext followed by the 16-byte tag, so a 100-byte frame gives a
            // 156-byte packet.
            val ct = cipher.doFinal(plain)
            val packet = ByteArray(HEADER_LEN + ct.size)
            System.arraycopy(header, 0, packet, 0, HEADER_LEN)
            System.arraycopy(ct, 0, packet, HEADER_LEN, ct.size)
            packet
        } catch (_: Exception) {
            null
        }
    }

    /** Open an encrypted YV1 datagram. Returns null on header/tag/crypto fault. */
    fun open(key: ByteArray, packet: ByteArray): Opened? {
        if (key.size != 32) return null
        if (packet.size < MIN_PACKET || packet.size > MAX_PACKET) return null
        // The type byte isn't checked here; any type that decrypts is returned for the caller to
        // filter.
        if (packet[0] != MAGIC[0] || packet[1] != MAGIC[1] || packet[2] != VERSION) return null

        val header = packet.copyOfRange(0, HEADER_LEN)
        val ciphertext = packet.copyOfRange(HEADER_LEN, packet.size)
        val nonce = header.copyOfRange(28, HEADER_LEN)

        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_LEN * 8, nonce)
            )
            cipher.updateAAD(header)
            val plain = cipher.doFinal(ciphertext)
            val b = ByteBuffer.wrap(header)
            // Absolute getLong and getInt below don't move the position, so only the type read
            // needs it set.
            b.position(3)
            val type = b.get()
            val sender = b.getLong(12)
            val sequence = b.getInt(20)
            val timestamp = b.getInt(24)
            Opened(type, sender, sequence, timestamp, plain)
        } catch (_: Exception) {
            // AEADBadTagException / wrong key / corrupt ciphertext.
            null
        }
    }

    /** Decode a 16-char hex token string, or null if it isn't valid hex. */
    fun parseTokenHex(hex: String): Long? {
        // Only lowercase hex passes; toULong accepts values above Long.MAX_VALUE, so
        // "ffffffffffffffff" becomes -1.
        if (hex.length != 16 || !hex.all { it in '0'..'9' || it in 'a'..'f' }) return null
        return hex.toULong(16).toLong()
    }

    /** Decode a base64 key, or null on failure / wrong length. */
    fun decodeKeyBase64(b64: String): ByteArray? {
        return try {
            val k = Base64.getDecoder().decode(b64)
            // Invalid base64 throws and is caught below; a valid string of any other length also
            // yields null.
            if (k.size == 32) k else null
        } catch (_: Exception) {
            null
        }
    }

    private fun header(
        type: Byte, token: Long, sender: Long, sequence: Int, timestamp: Int, nonce: ByteArray
    ): ByteArray {
        val h = ByteArray(HEADER_LEN)
        h[0] = MAGIC[0]; h[1] = MAGIC[1]; h[2] = VERSION; h[3] = type
        // ByteBuffer defaults to big-endian, matching the layout in the comment above.
        ByteBuffer.wrap(h, 4, 8).putLong(token)
        ByteBuffer.wrap(h, 12, 8).putLong(sender)
        ByteBuffer.wrap(h, 20, 4).putInt(sequence)
        ByteBuffer.wrap(h, 24, 4).putInt(timestamp)
        System.arraycopy(nonce, 0, h, 28, NONCE_LEN)
        return h
    }
}
