/*
 * Declares the tray icon drawable as a lazily created resource and registers it under its bare
 * name for the drawable lookup table.
 */
@file:OptIn(InternalResourceApi::class)

package com.solrifen.escaperope.desktop.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

// Base path of the packaged resources
private const val MD: String = "composeResources/com.example.escaperope.desktop.resources/"

@ResourceContentHash(254184225)
internal val Res.drawable.tray_icon: DrawableResource by lazy {
      // The single item has no qualifiers and an offset and size of -1, so the whole PNG file is
      // read rather than a slice of it.
      DrawableResource("drawable:tray_icon", setOf(
        ResourceItem(setOf(), "${MD}drawable/tray_icon.png", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("tray_icon", Res.drawable.tray_icon)
}
