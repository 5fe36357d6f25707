/*
 * Declares the plural string handles as lazy extension properties on Res.plurals and adds them by
 * bare name to a map the caller passes in. Every handle reads the same shared .cvr values file
 * with no qualifiers, picking its own slice by offset and length.
 */
package com.solrifen.escaperope.ui.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/com.solrifen.escaperope.ui.resources/"

@delegate:ResourceContentHash(1578990742)
@OptIn(InternalResourceApi::class)
internal val Res.plurals.notification_and_more: PluralStringResource by lazy {
      // Offset 10 plus length 117 ends at 127, and offer_files starts at 128 (128+59=187, then
      // 188, then 188+76=264, then 265), so the four slices sit in order without overlapping.
      PluralStringResource("plurals:notification_and_more", "notification_and_more", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10, 117),
      ))
    }

@delegate:ResourceContentHash(-1290212458)
@OptIn(InternalResourceApi::class)
internal val Res.plurals.offer_files: PluralStringResource by lazy {
      PluralStringResource("plurals:offer_files", "offer_files", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 128, 59),
      ))
    }

@delegate:ResourceContentHash(-1082153918)
@OptIn(InternalResourceApi::class)
internal val Res.plurals.offer_more_files: PluralStringResource by lazy {
      PluralStringResource("plurals:offer_more_files", "offer_more_files", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 188, 76),
      ))
    }

@delegate:ResourceContentHash(-323904364)
@OptIn(InternalResourceApi::class)
internal val Res.plurals.send_title_files: PluralStringResource by lazy {
      PluralStringResource("plurals:send_title_files", "send_title_files", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 265, 68),
      ))
    }

/**
 * Reading each Res.plurals property here triggers its lazy creation, so every handle exists once
 * the plural table's initializer has run.
 */
@InternalResourceApi
internal fun _collectCommonMainPlurals0Resources(map: MutableMap<String, PluralStringResource>) {
  map.put("notification_and_more", Res.plurals.notification_and_more)
  map.put("offer_files", Res.plurals.offer_files)
  map.put("offer_more_files", Res.plurals.offer_more_files)
  map.put("send_title_files", Res.plurals.send_title_files)
}
