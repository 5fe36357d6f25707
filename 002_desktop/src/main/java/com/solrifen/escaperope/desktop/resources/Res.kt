/*
 * Anchors the resource accessors. The empty nested objects exist only as receivers for extension
 * properties. Both helpers prefix a caller's relative path, such as drawable/tray_icon.png, with
 * the packaged resource root before reading bytes or resolving a URI.
 */
package com.solrifen.escaperope.desktop.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal object Res {
  internal object drawable

  internal object string

  internal object array

  internal object plurals

  internal object font

  /**
   * Suspends while the bytes are loaded, so it must be called from a coroutine.
   */
  suspend fun readBytes(path: String): ByteArray =
    org.jetbrains.compose.resources.readResourceBytes("composeResources/com.example.escaperope.desktop.resources/" + path)

  fun getUri(path: String): String = getResourceUri("composeResources/com.example.escaperope.desktop.resources/" + path)
}
