/*
 * Reads packaged resources by prefixing a relative path with this module's resource directory. The
 * empty nested objects serve only as receivers, so handles are reached as Res.font.figtree and
 * similar.
 */
package com.solrifen.escaperope.ui.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

internal object Res {
  @OptIn(InternalResourceApi::class)
  suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/com.solrifen.escaperope.ui.resources/" + path)

  @OptIn(InternalResourceApi::class)
  fun getUri(path: String): String =
    getResourceUri("composeResources/com.solrifen.escaperope.ui.resources/" + path)

  internal object drawable

  internal object string

  internal object array

  internal object plurals

  internal object font
}
