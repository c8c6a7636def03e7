/*
 * Keeps one Ed25519 key pair per server id as files and returns either the public key or a
 * signature made with the private key. publicKey and sign both run ensure first, so a pair is
 * created on the first call for an id. forget deletes both files, so the next call makes a new
 * pair. Every public method locks on the store instance, so within one store, creating, reading
 * and deleting keys never interleave.
 */
package com.melderia.device

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Ed25519 key pairs, one per server, in [dir] (the config folder's `devices`): `ID.key` holds the
 * private key (PKCS#8, owner-only), `ID.pub` the public key (X.509). A key is made on first use.
 */
class FileDeviceKeyStore(private val dir: File) : DeviceKeyStore {
    override fun publicKey(serverId: String): ByteArray = synchronized(this) {
        ensure(DeviceKeyStore.checked(serverId))
        File(dir, "$serverId.pub").readBytes()
    }

    override fun sign(serverId: String, message: ByteArray): ByteArray = synchronized(this) {
        ensure(DeviceKeyStore.checked(serverId))
        val key = KeyFactory.getInstance(ALGORITHM).generatePrivate(PKCS8EncodedKeySpec(File(dir, "$serverId.key").readBytes()))
        Signature.getInstance(ALGORITHM).run {
            initSign(key)
            update(message)
            sign()
        }
    }

    override fun forget(serverId: String): Unit = synchronized(this) {
        DeviceKeyStore.checked(serverId)
        File(dir, "$serverId.key").delete()
        File(dir, "$serverId.pub").delete()
    }

    private fun ensure(serverId: String) {
        val private = File(dir, "$serverId.key")
        val public = File(dir, "$serverId.pub")
        // The pair is reused only when both files exist. If either is missing, a new pair
        // overwrites both, so an old .pub never stays beside a new private key.
        if (private.isFile && public.isFile) return
        dir.mkdirs()
        ownerOnly(dir, "rwx------")
        val pair = KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair()
        private.writeBytes(pair.private.encoded)
        ownerOnly(private, "rw-------")
        public.writeBytes(pair.public.encoded)
    }

    private fun ownerOnly(file: File, mode: String) {
        // The call throws where the file system has no POSIX attributes; runCatching swallows
        // that, so the files keep their default permissions there.
        runCatching { Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(mode)) }
    }

    private companion object { const val ALGORITHM = "Ed25519" }
}
