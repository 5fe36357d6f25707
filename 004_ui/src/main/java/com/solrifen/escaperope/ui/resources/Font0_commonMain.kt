/*
 * Declares the two font handles as lazy extension properties on Res.font and registers them by
 * name in a map the caller passes in. Each handle points at one whole .ttf file with no
 * qualifiers, so the same file serves every configuration; the -1 offset and size select the whole
 * file.
 */
package com.solrifen.escaperope.ui.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/com.solrifen.escaperope.ui.resources/"

@delegate:ResourceContentHash(-847394630)
@OptIn(InternalResourceApi::class)
internal val Res.font.figtree: FontResource by lazy {
      FontResource("font:figtree", setOf(
        ResourceItem(setOf(), "${MD}font/figtree.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(333248694)
@OptIn(InternalResourceApi::class)
internal val Res.font.jetbrains_mono: FontResource by lazy {
      FontResource("font:jetbrains_mono", setOf(
        ResourceItem(setOf(), "${MD}font/jetbrains_mono.ttf", -1, -1),
      ))
    }

/**
 * Keys are bare names without the "font:" prefix used in each handle's id.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("figtree", Res.font.figtree)
  map.put("jetbrains_mono", Res.font.jetbrains_mono)
}
