package com.melderia.update

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Verifies the detached SHA256withECDSA signature of an update manifest.
 *
 * The signed bytes are the manifest bytes exactly as passed in: nothing is added,
 * removed, normalised, or re-encoded before verifying.
 */
object UpdateSignature {

    /** The built-in EC public key (X.509 DER, base64) that manifests are verified against. */
    private const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEZ2sWkTOoxR+x5mSD4nwBGb2pTB2m+e5mvSrideR0HuSLMxMePazArdwIWKYXOtj9m0+mziTiJ6KZWTk1X7Kpvw=="

    /** The key this build trusts. A system property can name a different key, e.g. a test key. */
    fun key(): PublicKey =
        parseKey(System.getProperty("melderia.updatePublicKey") ?: PUBLIC_KEY)

    /**
     * Unlike verifies, this throws on malformed base64 or an invalid EC key spec, so a bad
     * override property fails key() itself.
     */
    fun parseKey(base64: String): PublicKey {
        // Only outer whitespace is trimmed; the basic decoder rejects line breaks inside the key.
        val der = Base64.getDecoder().decode(base64.trim())
        return KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
    }

    /** Whether [signatureBase64] is a signature by the private half of [key] over [manifest]. */
    fun verifies(manifest: ByteArray, signatureBase64: String, key: PublicKey): Boolean = try {
        // This algorithm expects the DER-encoded (r, s) signature, so a raw 64-byte r||s signature
        // is rejected.
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            update(manifest)
        }
        // The MIME decoder tolerates line breaks in the encoded signature.
        signature.verify(Base64.getMimeDecoder().decode(signatureBase64.trim()))
    } catch (_: IllegalArgumentException) {
        // Malformed base64.
        false
    } catch (_: GeneralSecurityException) {
        // A malformed signature or an unusable key is a rejected manifest, never a crashed check.
        false
    }
}
