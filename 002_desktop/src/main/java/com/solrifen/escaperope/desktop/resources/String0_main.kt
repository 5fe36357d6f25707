/*
 * Declares each UI string as a lazily built StringResource that points at a byte range inside one
 * shared strings.main.cvr file. All sixteen are then registered under their names for the string
 * lookup table. Every entry has empty qualifiers, so each key has exactly one variant, with no
 * locale or theme alternative. The collector reads each property, which runs its lazy initializer,
 * so filling the table creates every StringResource at once.
 */
@file:OptIn(InternalResourceApi::class)

package com.solrifen.escaperope.desktop.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

// Base path of the packaged resources
private const val MD: String = "composeResources/com.example.escaperope.desktop.resources/"

/**
 * The arguments are the id with its type prefix, the bare key, and the items. Here the item reads
 * 53 bytes starting at offset 10, which covers bytes 10 through 62. Byte 63 lies outside both this
 * slice and the next one.
 */
@ResourceContentHash(-1574370222)
internal val Res.string.file_dialog_files: StringResource by lazy {
      StringResource("string:file_dialog_files", "file_dialog_files", setOf(
        ResourceItem(setOf(), "${MD}values/strings.main.cvr", 10, 53),
      ))
    }

/**
 * Starts at 64 and spans 66 bytes, ending at 129. Every later offset follows the same pattern: the
 * previous offset plus its size plus one. For example, 64 + 66 + 1 gives the next offset, 131.
 */
@ResourceContentHash(-651929753)
internal val Res.string.file_dialog_folder: StringResource by lazy {
      StringResource("string:file_dialog_folder", "file_dialog_folder", setOf(
        ResourceItem(setOf(), "${MD}values/strings.main.cvr", 64, 66),
      ))
    }

@ResourceContentHash(-630206375)
internal val Res.string.file_dialog_photos: StringResource by lazy {
      StringResource("string:file_dialog_photos", "file_dialog_photos", setOf(
        ResourceItem(setOf(), "${MD}values/strings.main.cvr", 131, 70),
      ))
    }

@ResourceContentHash(-130724965)
internal val Res.string.file_type_photos: StringResource by lazy {
      StringResource("string:file_type_photos", "file_type_photos", setOf(
        ResourceItem(setOf(), "${MD}values/strings.main.cvr", 202, 48),
      ))
    }

@ResourceContentHash(1214218633)
internal val Res.string.menu_details: StringResource by lazy {
      StringResource("string:menu_details", "menu_details", setOf(
        ResourceItem(setOf(), "${MD}values/strings.main.cvr", 251, 36),
      ))
    }

/**
 * Offset 288 is 251 + 36 + 1, continuing the one-byte spacing from menu_details.
 */
@ResourceContentHash(-1494539534)
internal val Res.string.menu_known_only: StringResource by lazy {
      StringResource("string:menu_known_only", "menu_known_only", setOf(
        ResourceItem(setOf(), "${MD}values/strings.main.cvr", 288, 47),
      ))
    }

@ResourceContentHash(-551910195)
internal val Res.string.menu_launch_at_login: StringResource by lazy {
      StringResource("string:menu_launch_at_login", "menu_launch_at_login", setOf(
        ResourceItem(setOf(), "${MD}values/strings.main.cvr", 336, 48),
      ))
    }

@ResourceContentHash(2132998745)
internal val Res.string.menu_open: StringResource by lazy {
      StringResource("string:menu_open", "menu_open", setOf(
        ResourceItem(setOf(), "${MD}values/strings.main.cvr", 385, 37),
      ))
    }

@ResourceContentHash(721685029)
internal val Res.string.menu_quit: StringResource by lazy {
      StringResource("string:menu_quit", "menu_quit", setOf(
        ResourceItem(setOf(), "${MD}values/strings.main.cvr", 423, 37),
      ))
    }

/**
 * The 58-byte slice starts at 461, which is 423 + 37 + 1.
 */
@ResourceContentHash(1827175327)
internal val Res.string.menu_receiving: StringResource by lazy {
      StringResource("string:menu_receiving", "menu_receiving", setOf(
        ResourceItem(setOf(), "${MD}values/strings.main.cvr", 461, 58),
      ))
    }

@ResourceContentHash(-1525765328)
internal val Res.string.menu_send_clipboard: StringResource by lazy {
      StringResource("string:menu_send_clipboard", "menu_send_clipboard", setOf(
        ResourceItem(setOf(), "${MD}values/strings.main.cvr", 520, 47),
      ))
    }

@ResourceContentHash(1404681769)
internal val Res.string.menu_send_files: StringResource by lazy {
      StringResource("string:menu_send_files", "menu_send_files", setOf(
        ResourceItem(setOf(), "${MD}values/strings.main.cvr", 568, 43),
      ))
    }

@ResourceContentHash(437842035)
internal val Res.string.menu_starting: StringResource by lazy {
      StringResource("string:menu_starting", "menu_starting", setOf(
        ResourceItem(setOf(), "${MD}values/strings.main.cvr", 612, 37),
      ))
    }

@ResourceContentHash(1677215538)
internal val Res.string.menu_transfer_incoming: StringResource by lazy {
      StringResource("string:menu_transfer_incoming", "menu_transfer_incoming", setOf(
        ResourceItem(setOf(), "${MD}values/strings.main.cvr", 650, 62),
      ))
    }

@ResourceContentHash(-1753595614)
internal val Res.string.menu_transfer_outgoing: StringResource by lazy {
      StringResource("string:menu_transfer_outgoing", "menu_transfer_outgoing", setOf(
        ResourceItem(setOf(), "${MD}values/strings.main.cvr", 713, 58),
      ))
    }

/**
 * This is the largest slice, 408 bytes from offset 772, so it ends at byte 1179. If
 * strings.main.cvr changes, every offset and size here must be updated to match, or the strings
 * will read the wrong bytes.
 */
@ResourceContentHash(-1491844304)
internal val Res.string.no_identity_body: StringResource by lazy {
      StringResource("string:no_identity_body", "no_identity_body", setOf(
        ResourceItem(setOf(), "${MD}values/strings.main.cvr", 772, 408),
      ))
    }

/**
 * Keys are the bare names without the string: prefix, matching each resource's key argument. A
 * second put with an existing key would replace the earlier entry.
 */
@InternalResourceApi
internal fun _collectMainString0Resources(map: MutableMap<String, StringResource>) {
    // Reading the property here runs its lazy initializer. So the first access to
    // allStringResources is what creates each StringResource, not this file's declarations alone.
    map.put("file_dialog_files", Res.string.file_dialog_files)
    map.put("file_dialog_folder", Res.string.file_dialog_folder)
    map.put("file_dialog_photos", Res.string.file_dialog_photos)
    map.put("file_type_photos", Res.string.file_type_photos)
    map.put("menu_details", Res.string.menu_details)
    map.put("menu_known_only", Res.string.menu_known_only)
    map.put("menu_launch_at_login", Res.string.menu_launch_at_login)
    map.put("menu_open", Res.string.menu_open)
    map.put("menu_quit", Res.string.menu_quit)
    map.put("menu_receiving", Res.string.menu_receiving)
    map.put("menu_send_clipboard", Res.string.menu_send_clipboard)
    map.put("menu_send_files", Res.string.menu_send_files)
    map.put("menu_starting", Res.string.menu_starting)
    map.put("menu_transfer_incoming", Res.string.menu_transfer_incoming)
    map.put("menu_transfer_outgoing", Res.string.menu_transfer_outgoing)
    // This is the last of the sixteen entries. Adding a string property without a matching put
    // here leaves it out of the name lookup, although it stays reachable directly through
    // Res.string.
    map.put("no_identity_body", Res.string.no_identity_body)
}
