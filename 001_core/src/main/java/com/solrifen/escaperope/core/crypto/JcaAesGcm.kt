package com.solrifen.escaperope.core.crypto

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A cached AES-256-GCM instance bound to one key. The Cipher instance is reused across calls
 * and is not safe for concurrent use. The length-limited seal/open avoid the copies that
 * slicing a byte array would otherwise force.
 */
internal class JcaAesGcm(private val key: SecretKeySpec) : AesGcm {
    private val cipher = Cipher.getInstance("AES/GCM/NoPadding")

    override fun seal(
        nonce: ByteArray,
        associatedData: ByteArray,
        plaintext: ByteArray,
        offset: Int,
        length: Int,
    ): ByteArray {
        start(Cipher.ENCRYPT_MODE, nonce, associatedData)
        // doFinal(input, offset, length) denotes the plaintext exactly, so no slice copy is needed.
        return cipher.doFinal(plaintext, offset, length)
    }

    override fun open(
        nonce: ByteArray,
        associatedData: ByteArray,
        sealed: ByteArray,
        offset: Int,
        length: Int,
    ): ByteArray? {
        // A window shorter than the 16-byte tag cannot authenticate, so it is rejected before the
        // cipher is touched.
        if (length < CryptoProvider.TAG_SIZE) return null
        start(Cipher.DECRYPT_MODE, nonce, associatedData)
        return try {
            cipher.doFinal(sealed, offset, length)
        } catch (_: BadPaddingException) {
            // GCM reports a bad tag as (a sub-class of) BadPaddingException.
            null
        }
    }

    private fun start(mode: Int, nonce: ByteArray, associatedData: ByteArray) {
        // 128 is the tag length in bits, matching TAG_SIZE; init also discards any AAD left from
        // the previous call.
        cipher.init(mode, key, GCMParameterSpec(128, nonce))
        // The AAD must be supplied after init and before doFinal.
        cipher.updateAAD(associatedData)
    }
}
