@file:JvmName("JcaCryptoProviderKt")

package com.solrifen.escaperope.core.crypto

/**
 * Every caller on this platform receives the same JcaCryptoProvider singleton.
 */
fun platformCryptoProvider(): CryptoProvider = JcaCryptoProvider
