@file:JvmName("CryptoProviderKt")

package com.solrifen.escaperope.core.crypto

/** One-shot SHA-256 of [bytes]. */
fun CryptoProvider.sha256(bytes: ByteArray): ByteArray =
    sha256().also { it.update(bytes) }.digest()
