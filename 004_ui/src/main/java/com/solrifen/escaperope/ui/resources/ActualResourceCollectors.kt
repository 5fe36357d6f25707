/*
 * Builds name-to-handle lookup tables for each resource kind and exposes them read-only as
 * extension properties on Res. Each table is lazy, so its collector functions run only on first
 * access and the filled map is reused afterwards.
 */
package com.solrifen.escaperope.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Nothing is ever added here, so this table and the string array table below stay empty.
 */
private val drawableResourceMap: Map<String, DrawableResource> by lazy {
	mutableMapOf<String, DrawableResource>()
}

/**
 * Both collectors write into one map; with MutableMap.put, a key from the second replaces the same
 * key from the first.
 */
private val stringResourceMap: Map<String, StringResource> by lazy {
  mutableMapOf<String, StringResource>().apply {
    _collectCommonMainString0Resources(this)
    _collectCommonMainString1Resources(this)
  }
}

private val stringArrayResourceMap: Map<String, StringArrayResource> by lazy {
	mutableMapOf<String, StringArrayResource>()
}

private val pluralStringResourceMap: Map<String, PluralStringResource> by lazy {
  mutableMapOf<String, PluralStringResource>().apply {
    _collectCommonMainPlurals0Resources(this)
  }
}

private val fontResourceMap: Map<String, FontResource> by lazy {
  mutableMapOf<String, FontResource>().apply {
    _collectCommonMainFont0Resources(this)
  }
}

internal val Res.allDrawableResources: Map<String, DrawableResource>
  get() = drawableResourceMap

internal val Res.allStringResources: Map<String, StringResource>
  get() = stringResourceMap

internal val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = stringArrayResourceMap

internal val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = pluralStringResourceMap

internal val Res.allFontResources: Map<String, FontResource>
  get() = fontResourceMap
