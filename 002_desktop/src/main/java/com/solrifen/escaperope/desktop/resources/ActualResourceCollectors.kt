/*
 * Builds name-keyed lookup tables for each resource kind on Res. Each table is computed once, on
 * first access, through lazy delegation. The drawable and string tables are filled by passing a
 * fresh mutable map to a collector function that inserts entries keyed by bare resource name. The
 * string-array, plural and font tables are left empty.
 */
@file:OptIn(InternalResourceApi::class)

package com.solrifen.escaperope.desktop.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The caller sees a read-only Map, but it is the same mutable instance the collector filled, so
 * nothing else should keep a mutable reference to it.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    val map = mutableMapOf<String, DrawableResource>()
    _collectMainDrawable0Resources(map)
    map
}

internal val Res.allStringResources: Map<String, StringResource> by lazy {
    val map = mutableMapOf<String, StringResource>()
    _collectMainString0Resources(map)
    map
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    map
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    map
}

internal val Res.allFontResources: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    map
}
