@file:JvmName("JcaCryptoProviderKt")

package com.solrifen.escaperope.core.crypto

/**
 * Every caller on this platform receives the same JcaCryptoProvider singleton.
 */
actual fun platformCryptoProvider(): CryptoProvider = JcaCryptoProvider
