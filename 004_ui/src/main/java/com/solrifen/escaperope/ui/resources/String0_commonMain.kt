/*
 * Defines 100 string accessors on Res.string. Each is a lazily created StringResource whose id is
 * "string:" followed by its key, and whose single ResourceItem has no qualifiers and names a byte
 * offset and a length inside one packed file, values/strings.commonMain.cvr under the MD prefix.
 * The resource library reads that byte range to get the text, so every offset and length pair must
 * match the packed file exactly. _collectCommonMainString0Resources reads each accessor and stores
 * it in a caller-supplied map under its key; this both fills a key-based lookup and runs every
 * lazy initializer. No accessor depends on another, so they can be read in any order.
 */
package com.solrifen.escaperope.ui.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

// Base path of the packed resources for this module
private const val MD: String = "composeResources/com.solrifen.escaperope.ui.resources/"

/**
 * The value is built once, on first read, and then cached. Plain lazy with no mode argument
 * synchronizes that first build, so threads that race on it still get one instance. Nothing in
 * this file reads the hash value on the annotation.
 */
@ResourceContentHash(hash = 1670860142)
      internal val Res.string.action_accept: StringResource by lazy {
				      // Offset 334 and length 29 cover bytes 334 to 362. The next entry starts at
				      // 364, so byte 363 falls in neither range. Changing a length here without
				      // moving the neighbouring offsets would make two ranges overlap or leave
				      // bytes unread.
				      StringResource(
  			id = "string:action_accept", 
    			  
				  key = "action_accept",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 334, 29),       ),
      )
			
			}
/**
 * This entry has the same hash value as dialog_cancel, and both have length 29. They still point
 * at different offsets, 364 and 2354, so each key reads its own bytes.
 */
@ResourceContentHash(hash = -1320945082)
      internal val Res.string.action_cancel: StringResource by lazy {
				      // Bytes 364 to 392. The id is "string:" plus the key, so ids stay distinct
				      // only as long as keys do.
				      StringResource(
  			id = "string:action_cancel", 
    			  
				  key = "action_cancel",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 364, 29),       ),
      )
			
			}
/**
 * This entry has the same hash value as history_clear, but the lengths differ: 28 here and 29
 * there. Equal hash values therefore do not make the two entries interchangeable.
 */
@ResourceContentHash(hash = 102236840)
      internal val Res.string.action_clear: StringResource by lazy {
				      // Bytes 394 to 421. That is 394 + 28 − 1, and action_close begins at 423.
				      StringResource(
  			id = "string:action_clear", 
    			  
				  key = "action_clear",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 394, 28),       ),
      )
			
			}
@ResourceContentHash(hash = 111733814)
      internal val Res.string.action_close: StringResource by lazy {
				      // 423 + 28 = 451 is the first byte past this range, and action_decline
				      // starts one byte later, at 452.
				      StringResource(
  			id = "string:action_close", 
    			  
				  key = "action_close",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 423, 28),       ),
      )
			
			}
@ResourceContentHash(hash = 1716150606)
      internal val Res.string.action_decline: StringResource by lazy {
				      // Length 34 gives bytes 452 to 485, and action_done follows at 487.
				      StringResource(
  			id = "string:action_decline", 
    			  
				  key = "action_decline",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 452, 34),       ),
      )
			
			}
/**
 * Reading this property again returns the cached object; the packed file is not touched until the
 * text itself is requested through the library.
 */
@ResourceContentHash(hash = 1507453160)
      internal val Res.string.action_done: StringResource by lazy {
				      // Bytes 487 to 513. The only ResourceItem has an empty qualifier set, so
				      // there is no other variant to pick, whatever the locale or theme.
				      StringResource(
  			id = "string:action_done", 
    			  
				  key = "action_done",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 487, 27),       ),
      )
			
			}
@ResourceContentHash(hash = 377512238)
      internal val Res.string.action_open: StringResource by lazy {
				      // Bytes 515 to 541, ahead of action_pause at 543.
				      StringResource(
  			id = "string:action_open", 
    			  
				  key = "action_open",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 515, 27),       ),
      )
			
			}
@ResourceContentHash(hash = -1544431820)
      internal val Res.string.action_pause: StringResource by lazy {
				      // Offset 543 and length 28 end at 570. action_remove follows at 572.
				      StringResource(
  			id = "string:action_pause", 
    			  
				  key = "action_pause",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 543, 28),       ),
      )
			
			}
@ResourceContentHash(hash = -1659116615)
      internal val Res.string.action_remove: StringResource by lazy {
				      // Bytes 572 to 600. Next is action_resume at 602.
				      StringResource(
  			id = "string:action_remove", 
    			  
				  key = "action_remove",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 572, 29),       ),
      )
			
			}
@ResourceContentHash(hash = -1653482582)
      internal val Res.string.action_resume: StringResource by lazy {
				      // Bytes 602 to 630, then action_send at 632.
				      StringResource(
  			id = "string:action_resume", 
    			  
				  key = "action_resume",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 602, 29),       ),
      )
			
			}
@ResourceContentHash(hash = 1813438755)
      internal val Res.string.action_send: StringResource by lazy {
				      // 632 + 27 − 1 = 658 is the last byte; action_share starts at 660.
				      StringResource(
  			id = "string:action_send", 
    			  
				  key = "action_send",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 632, 27),       ),
      )
			
			}
@ResourceContentHash(hash = -1977898449)
      internal val Res.string.action_share: StringResource by lazy {
				      // Bytes 660 to 687. action_show_in_downloads begins at 689.
				      StringResource(
  			id = "string:action_share", 
    			  
				  key = "action_share",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 660, 28),       ),
      )
			
			}
@ResourceContentHash(hash = -1547161044)
      internal val Res.string.action_show_in_downloads: StringResource by lazy {
				      // Length 56 spans bytes 689 to 744. action_show_in_folder starts at 746.
				      StringResource(
  			id = "string:action_show_in_downloads", 
    			  
				  key = "action_show_in_downloads",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 689, 56),       ),
      )
			
			}
@ResourceContentHash(hash = 1254608110)
      internal val Res.string.action_show_in_folder: StringResource by lazy {
				      // Bytes 746 to 790. app_name follows at 792.
				      StringResource(
  			id = "string:action_show_in_folder", 
    			  
				  key = "action_show_in_folder",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 746, 45),       ),
      )
			
			}
@ResourceContentHash(hash = -2031218536)
      internal val Res.string.app_name: StringResource by lazy {
				      // Bytes 792 to 823. confirm_send_body starts at 825.
				      StringResource(
  			id = "string:app_name", 
    			  
				  key = "app_name",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 792, 32),       ),
      )
			
			}
@ResourceContentHash(hash = -1228371960)
      internal val Res.string.confirm_send_body: StringResource by lazy {
				      // Length 141 covers bytes 825 to 965, one of the longest ranges in this
				      // file. confirm_send_dont follows at 967.
				      StringResource(
  			id = "string:confirm_send_body", 
    			  
				  key = "confirm_send_body",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 825, 141),       ),
      )
			
			}
@ResourceContentHash(hash = -1164106221)
      internal val Res.string.confirm_send_dont: StringResource by lazy {
				      // Bytes 967 to 1007, then confirm_send_title at 1009.
				      StringResource(
  			id = "string:confirm_send_dont", 
    			  
				  key = "confirm_send_dont",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 967, 41),       ),
      )
			
			}
/**
 * This entry has the same hash value as notification_confirm_send, but the lengths are 46 here and
 * 53 there, and the offsets are unrelated.
 */
@ResourceContentHash(hash = -1645970134)
      internal val Res.string.confirm_send_title: StringResource by lazy {
				      // Bytes 1009 to 1054. device_accept_description starts at 1056.
				      StringResource(
  			id = "string:confirm_send_title", 
    			  
				  key = "confirm_send_title",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1009, 46),       ),
      )
			
			}
@ResourceContentHash(hash = 1513352626)
      internal val Res.string.device_accept_description: StringResource by lazy {
				      // Length 117 gives bytes 1056 to 1172. device_accept_needs_verification
				      // follows at 1174.
				      StringResource(
  			id = "string:device_accept_description", 
    			  
				  key = "device_accept_description",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1056, 117),       ),
      )
			
			}
@ResourceContentHash(hash = 1647691276)
      internal val Res.string.device_accept_needs_verification: StringResource by lazy {
				      // Bytes 1174 to 1285, then device_accept_title at 1287.
				      StringResource(
  			id = "string:device_accept_needs_verification", 
    			  
				  key = "device_accept_needs_verification",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1174, 112),       ),
      )
			
			}
@ResourceContentHash(hash = -870465946)
      internal val Res.string.device_accept_title: StringResource by lazy {
				      // Bytes 1287 to 1341. device_block_title begins at 1343.
				      StringResource(
  			id = "string:device_accept_title", 
    			  
				  key = "device_accept_title",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1287, 55),       ),
      )
			
			}
@ResourceContentHash(hash = 934546461)
      internal val Res.string.device_block_title: StringResource by lazy {
				      // Bytes 1343 to 1376, then device_blocked at 1378.
				      StringResource(
  			id = "string:device_block_title", 
    			  
				  key = "device_block_title",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1343, 34),       ),
      )
			
			}
@ResourceContentHash(hash = -321141774)
      internal val Res.string.device_blocked: StringResource by lazy {
				      // Bytes 1378 to 1411. The next range in the file is device_forget_body at
				      // 1413, not device_forget, so file order and declaration order diverge from
				      // here.
				      StringResource(
  			id = "string:device_blocked", 
    			  
				  key = "device_blocked",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1378, 34),       ),
      )
			
			}
/**
 * This property is declared before its _body, _confirm and _title siblings, but its bytes come
 * after theirs. In every case shown, a key that is a prefix of a sibling's key has its range
 * placed after that sibling's range.
 */
@ResourceContentHash(hash = 1700839165)
      internal val Res.string.device_forget: StringResource by lazy {
				      // Bytes 1638 to 1682, right after device_forget_title ends at 1636.
				      // device_given_name then continues at 1684.
				      StringResource(
  			id = "string:device_forget", 
    			  
				  key = "device_forget",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1638, 45),       ),
      )
			
			}
@ResourceContentHash(hash = -1207823467)
      internal val Res.string.device_forget_body: StringResource by lazy {
				      // Length 130 covers bytes 1413 to 1542. This range comes first among the
				      // device_forget entries even though it is declared second.
				      StringResource(
  			id = "string:device_forget_body", 
    			  
				  key = "device_forget_body",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1413, 130),       ),
      )
			
			}
@ResourceContentHash(hash = 876519725)
      internal val Res.string.device_forget_confirm: StringResource by lazy {
				      // Bytes 1544 to 1580, between device_forget_body and device_forget_title.
				      StringResource(
  			id = "string:device_forget_confirm", 
    			  
				  key = "device_forget_confirm",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1544, 37),       ),
      )
			
			}
@ResourceContentHash(hash = 298257150)
      internal val Res.string.device_forget_title: StringResource by lazy {
				      // Bytes 1582 to 1636. device_forget picks up at 1638.
				      StringResource(
  			id = "string:device_forget_title", 
    			  
				  key = "device_forget_title",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1582, 55),       ),
      )
			
			}
@ResourceContentHash(hash = 1144527685)
      internal val Res.string.device_given_name: StringResource by lazy {
				      // Bytes 1684 to 1744, then device_mirror_description at 1746.
				      StringResource(
  			id = "string:device_given_name", 
    			  
				  key = "device_given_name",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1684, 61),       ),
      )
			
			}
@ResourceContentHash(hash = -1400687230)
      internal val Res.string.device_mirror_description: StringResource by lazy {
				      // Length 93 spans bytes 1746 to 1838. The next range starts at 1840.
				      StringResource(
  			id = "string:device_mirror_description", 
    			  
				  key = "device_mirror_description",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1746, 93),       ),
      )
			
			}
@ResourceContentHash(hash = -1138247883)
      internal val Res.string.device_mirror_needs_verification: StringResource by lazy {
				      // Bytes 1840 to 1935, then device_mirror_title at 1937.
				      StringResource(
  			id = "string:device_mirror_needs_verification", 
    			  
				  key = "device_mirror_needs_verification",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1840, 96),       ),
      )
			
			}
@ResourceContentHash(hash = -409323115)
      internal val Res.string.device_mirror_title: StringResource by lazy {
				      // Bytes 1937 to 1999. device_nickname starts at 2001.
				      StringResource(
  			id = "string:device_mirror_title", 
    			  
				  key = "device_mirror_title",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1937, 63),       ),
      )
			
			}
@ResourceContentHash(hash = -1911133995)
      internal val Res.string.device_nickname: StringResource by lazy {
				      // Bytes 2001 to 2047, then device_unknown at 2049.
				      StringResource(
  			id = "string:device_nickname", 
    			  
				  key = "device_nickname",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2001, 47),       ),
      )
			
			}
@ResourceContentHash(hash = 158025160)
      internal val Res.string.device_unknown: StringResource by lazy {
				      // Bytes 2049 to 2090. device_verify_description starts at 2092.
				      StringResource(
  			id = "string:device_unknown", 
    			  
				  key = "device_unknown",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2049, 42),       ),
      )
			
			}
@ResourceContentHash(hash = 879139116)
      internal val Res.string.device_verify_description: StringResource by lazy {
				      // Length 221 covers bytes 2092 to 2312; no other range in this file is
				      // longer. device_verify_title follows at 2314.
				      StringResource(
  			id = "string:device_verify_description", 
    			  
				  key = "device_verify_description",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2092, 221),       ),
      )
			
			}
/**
 * This entry has the same hash value as offer_verified_device, but the lengths are 39 here and 41
 * there, so the two ranges are not the same bytes.
 */
@ResourceContentHash(hash = 378204143)
      internal val Res.string.device_verify_title: StringResource by lazy {
				      // Bytes 2314 to 2352, then dialog_cancel at 2354.
				      StringResource(
  			id = "string:device_verify_title", 
    			  
				  key = "device_verify_title",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2314, 39),       ),
      )
			
			}
/**
 * This entry shares its hash value and its length of 29 with action_cancel, yet it reads bytes
 * 2354 to 2382, a range of its own.
 */
@ResourceContentHash(hash = -1320945082)
      internal val Res.string.dialog_cancel: StringResource by lazy {
				      StringResource(
  			id = "string:dialog_cancel", 
    			  
				  key = "dialog_cancel",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2354, 29),       ),
      )
			
			}
@ResourceContentHash(hash = 1293511808)
      internal val Res.string.dialog_save: StringResource by lazy {
				      // Bytes 2384 to 2410. fingerprint_label follows at 2412.
				      StringResource(
  			id = "string:dialog_save", 
    			  
				  key = "dialog_save",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2384, 27),       ),
      )
			
			}
@ResourceContentHash(hash = 1311767138)
      internal val Res.string.fingerprint_label: StringResource by lazy {
				      // Bytes 2412 to 2452. The next range is history_clear_body at 2454.
				      StringResource(
  			id = "string:fingerprint_label", 
    			  
				  key = "fingerprint_label",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2412, 41),       ),
      )
			
			}
/**
 * This entry has the same hash value as action_clear, but its length is 29 against 28 there, so
 * neither entry can stand in for the other.
 */
@ResourceContentHash(hash = 102236840)
      internal val Res.string.history_clear: StringResource by lazy {
				      // Bytes 2613 to 2641. This range sits after both history_clear_body and
				      // history_clear_title, which follows the prefix ordering seen with
				      // device_forget.
				      StringResource(
  			id = "string:history_clear", 
    			  
				  key = "history_clear",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2613, 29),       ),
      )
			
			}
@ResourceContentHash(hash = 1520996553)
      internal val Res.string.history_clear_body: StringResource by lazy {
				      // Length 106 covers bytes 2454 to 2559, then history_clear_title at 2561.
				      StringResource(
  			id = "string:history_clear_body", 
    			  
				  key = "history_clear_body",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2454, 106),       ),
      )
			
			}
@ResourceContentHash(hash = -1597295358)
      internal val Res.string.history_clear_title: StringResource by lazy {
				      // Bytes 2561 to 2611. history_clear takes 2613.
				      StringResource(
  			id = "string:history_clear_title", 
    			  
				  key = "history_clear_title",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2561, 51),       ),
      )
			
			}
@ResourceContentHash(hash = 214526083)
      internal val Res.string.history_empty: StringResource by lazy {
				      // Bytes 2643 to 2735, then history_title at 2737.
				      StringResource(
  			id = "string:history_empty", 
    			  
				  key = "history_empty",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2643, 93),       ),
      )
			
			}
@ResourceContentHash(hash = 696991633)
      internal val Res.string.history_title: StringResource by lazy {
				      // Bytes 2737 to 2769. home_cannot_send starts at 2771.
				      StringResource(
  			id = "string:history_title", 
    			  
				  key = "history_title",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2737, 33),       ),
      )
			
			}
@ResourceContentHash(hash = -1306050521)
      internal val Res.string.home_cannot_send: StringResource by lazy {
				      // Length 84 spans bytes 2771 to 2854, then home_clipboard_empty at 2856.
				      StringResource(
  			id = "string:home_cannot_send", 
    			  
				  key = "home_cannot_send",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2771, 84),       ),
      )
			
			}
@ResourceContentHash(hash = 8213376)
      internal val Res.string.home_clipboard_empty: StringResource by lazy {
				      // Bytes 2856 to 2915. home_device_switch follows at 2917.
				      StringResource(
  			id = "string:home_clipboard_empty", 
    			  
				  key = "home_clipboard_empty",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2856, 60),       ),
      )
			
			}
@ResourceContentHash(hash = 1542868068)
      internal val Res.string.home_device_switch: StringResource by lazy {
				      // Bytes 2917 to 2962, then home_empty_scanning at 2964.
				      StringResource(
  			id = "string:home_device_switch", 
    			  
				  key = "home_device_switch",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2917, 46),       ),
      )
			
			}
@ResourceContentHash(hash = -303275979)
      internal val Res.string.home_empty_scanning: StringResource by lazy {
				      // Bytes 2964 to 3022. home_empty_title begins at 3024.
				      StringResource(
  			id = "string:home_empty_scanning", 
    			  
				  key = "home_empty_scanning",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2964, 59),       ),
      )
			
			}
@ResourceContentHash(hash = -641915747)
      internal val Res.string.home_empty_title: StringResource by lazy {
				      // Bytes 3024 to 3071. The next range is home_received_clear_body_folder at
				      // 3073.
				      StringResource(
  			id = "string:home_empty_title", 
    			  
				  key = "home_empty_title",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3024, 48),       ),
      )
			
			}
@ResourceContentHash(hash = 1461682000)
      internal val Res.string.home_received_clear_body: StringResource by lazy {
				      // Bytes 3145 to 3216. This key is a prefix of
				      // home_received_clear_body_folder, so its range comes after that one, which
				      // ends at 3143.
				      StringResource(
  			id = "string:home_received_clear_body", 
    			  
				  key = "home_received_clear_body",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3145, 72),       ),
      )
			
			}
@ResourceContentHash(hash = -884615994)
      internal val Res.string.home_received_clear_body_folder: StringResource by lazy {
				      // Length 71 covers bytes 3073 to 3143, before home_received_clear_body.
				      StringResource(
  			id = "string:home_received_clear_body_folder", 
    			  
				  key = "home_received_clear_body_folder",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3073, 71),       ),
      )
			
			}
@ResourceContentHash(hash = -1995510097)
      internal val Res.string.home_received_clear_title: StringResource by lazy {
				      // Bytes 3218 to 3282. home_received_from_folder follows at 3284.
				      StringResource(
  			id = "string:home_received_clear_title", 
    			  
				  key = "home_received_clear_title",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3218, 65),       ),
      )
			
			}
@ResourceContentHash(hash = -490831398)
      internal val Res.string.home_received_from: StringResource by lazy {
				      // Bytes 3346 to 3407. This range sits after home_received_from_folder (3284
				      // to 3344) because its key is a prefix of that one.
				      StringResource(
  			id = "string:home_received_from", 
    			  
				  key = "home_received_from",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3346, 62),       ),
      )
			
			}
@ResourceContentHash(hash = 1676978897)
      internal val Res.string.home_received_from_folder: StringResource by lazy {
				      StringResource(
  			id = "string:home_received_from_folder", 
    			  
				  key = "home_received_from_folder",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3284, 61),       ),
      )
			
			}
@ResourceContentHash(hash = 1875683814)
      internal val Res.string.home_receives_while_open: StringResource by lazy {
				      // Bytes 3409 to 3500, then home_section_history_link at 3502.
				      StringResource(
  			id = "string:home_receives_while_open", 
    			  
				  key = "home_receives_while_open",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3409, 92),       ),
      )
			
			}
@ResourceContentHash(hash = 2500513)
      internal val Res.string.home_section_history_link: StringResource by lazy {
				      // Bytes 3502 to 3538. home_section_received starts at 3540.
				      StringResource(
  			id = "string:home_section_history_link", 
    			  
				  key = "home_section_history_link",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3502, 37),       ),
      )
			
			}
@ResourceContentHash(hash = -1560536744)
      internal val Res.string.home_section_received: StringResource by lazy {
				      // Bytes 3540 to 3580, then home_section_recent at 3582.
				      StringResource(
  			id = "string:home_section_received", 
    			  
				  key = "home_section_received",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3540, 41),       ),
      )
			
			}
@ResourceContentHash(hash = -1668556764)
      internal val Res.string.home_section_recent: StringResource by lazy {
				      // Bytes 3582 to 3616. home_section_transfers follows at 3618.
				      StringResource(
  			id = "string:home_section_recent", 
    			  
				  key = "home_section_recent",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3582, 35),       ),
      )
			
			}
@ResourceContentHash(hash = 1500283497)
      internal val Res.string.home_section_transfers: StringResource by lazy {
				      // Bytes 3618 to 3659, then home_sending_to at 3661.
				      StringResource(
  			id = "string:home_section_transfers", 
    			  
				  key = "home_section_transfers",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3618, 42),       ),
      )
			
			}
@ResourceContentHash(hash = 541042580)
      internal val Res.string.home_sending_to: StringResource by lazy {
				      // Bytes 3661 to 3699. home_settings starts at 3701.
				      StringResource(
  			id = "string:home_sending_to", 
    			  
				  key = "home_sending_to",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3661, 39),       ),
      )
			
			}
@ResourceContentHash(hash = 2128440428)
      internal val Res.string.home_settings: StringResource by lazy {
				      // Bytes 3701 to 3733, then home_target_hint at 3735.
				      StringResource(
  			id = "string:home_settings", 
    			  
				  key = "home_settings",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3701, 33),       ),
      )
			
			}
@ResourceContentHash(hash = 480906695)
      internal val Res.string.home_target_hint: StringResource by lazy {
				      // Length 72 covers bytes 3735 to 3806. The next range is
				      // home_tile_clipboard_subtitle at 3808.
				      StringResource(
  			id = "string:home_target_hint", 
    			  
				  key = "home_target_hint",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3735, 72),       ),
      )
			
			}
@ResourceContentHash(hash = -1476964815)
      internal val Res.string.home_tile_clipboard: StringResource by lazy {
				      // Bytes 3865 to 3899, placed after home_tile_clipboard_subtitle (3808 to
				      // 3863). The same prefix ordering repeats for the files, photos and text
				      // tiles below.
				      StringResource(
  			id = "string:home_tile_clipboard", 
    			  
				  key = "home_tile_clipboard",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3865, 35),       ),
      )
			
			}
@ResourceContentHash(hash = 324786163)
      internal val Res.string.home_tile_clipboard_subtitle: StringResource by lazy {
				      StringResource(
  			id = "string:home_tile_clipboard_subtitle", 
    			  
				  key = "home_tile_clipboard_subtitle",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3808, 56),       ),
      )
			
			}
@ResourceContentHash(hash = -1963865744)
      internal val Res.string.home_tile_files: StringResource by lazy {
				      // Bytes 3958 to 3988. home_tile_files_subtitle ends at 3956, just before
				      // this range.
				      StringResource(
  			id = "string:home_tile_files", 
    			  
				  key = "home_tile_files",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3958, 31),       ),
      )
			
			}
@ResourceContentHash(hash = -387992784)
      internal val Res.string.home_tile_files_subtitle: StringResource by lazy {
				      // Bytes 3901 to 3956, then home_tile_files at 3958.
				      StringResource(
  			id = "string:home_tile_files_subtitle", 
    			  
				  key = "home_tile_files_subtitle",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3901, 56),       ),
      )
			
			}
@ResourceContentHash(hash = -507268572)
      internal val Res.string.home_tile_photos: StringResource by lazy {
				      // Bytes 4040 to 4071, after home_tile_photos_subtitle, which ends at 4038.
				      StringResource(
  			id = "string:home_tile_photos", 
    			  
				  key = "home_tile_photos",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4040, 32),       ),
      )
			
			}
@ResourceContentHash(hash = 1399229226)
      internal val Res.string.home_tile_photos_subtitle: StringResource by lazy {
				      // Bytes 3990 to 4038. home_tile_photos follows at 4040.
				      StringResource(
  			id = "string:home_tile_photos_subtitle", 
    			  
				  key = "home_tile_photos_subtitle",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3990, 49),       ),
      )
			
			}
/**
 * This entry has the same hash value as offer_text, but the lengths are 30 here and 26 there.
 */
@ResourceContentHash(hash = 659258956)
      internal val Res.string.home_tile_text: StringResource by lazy {
				      // Bytes 4125 to 4154. home_tile_text_subtitle occupies 4073 to 4123, just
				      // before this range.
				      StringResource(
  			id = "string:home_tile_text", 
    			  
				  key = "home_tile_text",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4125, 30),       ),
      )
			
			}
@ResourceContentHash(hash = 868815736)
      internal val Res.string.home_tile_text_subtitle: StringResource by lazy {
				      StringResource(
  			id = "string:home_tile_text_subtitle", 
    			  
				  key = "home_tile_text_subtitle",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4073, 51),       ),
      )
			
			}
@ResourceContentHash(hash = -1645860700)
      internal val Res.string.no_identity_title: StringResource by lazy {
				      // Bytes 4156 to 4212. The next range is notification_confirm_send_text at
				      // 4214.
				      StringResource(
  			id = "string:no_identity_title", 
    			  
				  key = "no_identity_title",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4156, 57),       ),
      )
			
			}
@ResourceContentHash(hash = -1645970134)
      internal val Res.string.notification_confirm_send: StringResource by lazy {
				      // Bytes 4305 to 4357, placed after notification_confirm_send_text (4214 to
				      // 4303) by the prefix ordering.
				      StringResource(
  			id = "string:notification_confirm_send", 
    			  
				  key = "notification_confirm_send",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4305, 53),       ),
      )
			
			}
@ResourceContentHash(hash = -870545119)
      internal val Res.string.notification_confirm_send_text: StringResource by lazy {
				      StringResource(
  			id = "string:notification_confirm_send_text", 
    			  
				  key = "notification_confirm_send_text",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4214, 90),       ),
      )
			
			}
@ResourceContentHash(hash = -342320182)
      internal val Res.string.notification_not_received_from: StringResource by lazy {
				      // Bytes 4359 to 4428, then notification_not_sent_to at 4430.
				      StringResource(
  			id = "string:notification_not_received_from", 
    			  
				  key = "notification_not_received_from",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4359, 70),       ),
      )
			
			}
@ResourceContentHash(hash = 270917797)
      internal val Res.string.notification_not_sent_to: StringResource by lazy {
				      // Bytes 4430 to 4485. notification_offer_check_device starts at 4487.
				      StringResource(
  			id = "string:notification_not_sent_to", 
    			  
				  key = "notification_not_sent_to",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4430, 56),       ),
      )
			
			}
@ResourceContentHash(hash = 1089326049)
      internal val Res.string.notification_offer: StringResource by lazy {
				      // Bytes 4681 to 4750. The key is a prefix of both
				      // notification_offer_check_device and notification_offer_new_device, and
				      // this range follows both of theirs.
				      StringResource(
  			id = "string:notification_offer", 
    			  
				  key = "notification_offer",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4681, 70),       ),
      )
			
			}
@ResourceContentHash(hash = -818507045)
      internal val Res.string.notification_offer_check_device: StringResource by lazy {
				      // Length 83 covers bytes 4487 to 4569, then notification_offer_new_device at
				      // 4571.
				      StringResource(
  			id = "string:notification_offer_check_device", 
    			  
				  key = "notification_offer_check_device",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4487, 83),       ),
      )
			
			}
@ResourceContentHash(hash = -301148412)
      internal val Res.string.notification_offer_new_device: StringResource by lazy {
				      // Bytes 4571 to 4679. notification_offer takes 4681.
				      StringResource(
  			id = "string:notification_offer_new_device", 
    			  
				  key = "notification_offer_new_device",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4571, 109),       ),
      )
			
			}
@ResourceContentHash(hash = -159365364)
      internal val Res.string.notification_received_from: StringResource by lazy {
				      // Bytes 4752 to 4809, then notification_receiving_from at 4811.
				      StringResource(
  			id = "string:notification_received_from", 
    			  
				  key = "notification_received_from",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4752, 58),       ),
      )
			
			}
@ResourceContentHash(hash = 2127640614)
      internal val Res.string.notification_receiving_from: StringResource by lazy {
				      // Bytes 4811 to 4873. notification_sending_to starts at 4875.
				      StringResource(
  			id = "string:notification_receiving_from", 
    			  
				  key = "notification_receiving_from",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4811, 63),       ),
      )
			
			}
@ResourceContentHash(hash = -1785452081)
      internal val Res.string.notification_sending_to: StringResource by lazy {
				      // Bytes 4875 to 4925, then notification_sent_to at 4927.
				      StringResource(
  			id = "string:notification_sending_to", 
    			  
				  key = "notification_sending_to",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4875, 51),       ),
      )
			
			}
@ResourceContentHash(hash = 1337383001)
      internal val Res.string.notification_sent_to: StringResource by lazy {
				      // Bytes 4927 to 4970. notification_text_copied follows at 4972.
				      StringResource(
  			id = "string:notification_sent_to", 
    			  
				  key = "notification_sent_to",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4927, 44),       ),
      )
			
			}
@ResourceContentHash(hash = 1157825875)
      internal val Res.string.notification_text_copied: StringResource by lazy {
				      // Bytes 4972 to 5035, then notification_text_received at 5037.
				      StringResource(
  			id = "string:notification_text_copied", 
    			  
				  key = "notification_text_copied",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4972, 64),       ),
      )
			
			}
@ResourceContentHash(hash = -1305350263)
      internal val Res.string.notification_text_received: StringResource by lazy {
				      // Bytes 5037 to 5090. offer_known_device starts at 5092.
				      StringResource(
  			id = "string:notification_text_received", 
    			  
				  key = "notification_text_received",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5037, 54),       ),
      )
			
			}
@ResourceContentHash(hash = -2052354466)
      internal val Res.string.offer_known_device: StringResource by lazy {
				      // Bytes 5092 to 5133, then offer_name_clash at 5135.
				      StringResource(
  			id = "string:offer_known_device", 
    			  
				  key = "offer_known_device",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5092, 42),       ),
      )
			
			}
@ResourceContentHash(hash = 2077500274)
      internal val Res.string.offer_name_clash: StringResource by lazy {
				      // Length 76 spans bytes 5135 to 5210. The next range is
				      // offer_new_device_body at 5212.
				      StringResource(
  			id = "string:offer_name_clash", 
    			  
				  key = "offer_name_clash",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5135, 76),       ),
      )
			
			}
@ResourceContentHash(hash = -861413556)
      internal val Res.string.offer_new_device: StringResource by lazy {
				      // Bytes 5350 to 5389, after offer_new_device_body (5212 to 5348), since this
				      // key is a prefix of that one.
				      StringResource(
  			id = "string:offer_new_device", 
    			  
				  key = "offer_new_device",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5350, 40),       ),
      )
			
			}
@ResourceContentHash(hash = -1816413468)
      internal val Res.string.offer_new_device_body: StringResource by lazy {
				      // Length 137 covers bytes 5212 to 5348.
				      StringResource(
  			id = "string:offer_new_device_body", 
    			  
				  key = "offer_new_device_body",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5212, 137),       ),
      )
			
			}
/**
 * This entry shares its hash value with home_tile_text but reads 26 bytes, 5391 to 5416, against
 * 30 there.
 */
@ResourceContentHash(hash = 659258956)
      internal val Res.string.offer_text: StringResource by lazy {
				      StringResource(
  			id = "string:offer_text", 
    			  
				  key = "offer_text",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5391, 26),       ),
      )
			
			}
@ResourceContentHash(hash = 645806124)
      internal val Res.string.offer_title: StringResource by lazy {
				      // Bytes 5418 to 5468, then offer_verified_device at 5470.
				      StringResource(
  			id = "string:offer_title", 
    			  
				  key = "offer_title",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5418, 51),       ),
      )
			
			}
@ResourceContentHash(hash = 378204143)
      internal val Res.string.offer_verified_device: StringResource by lazy {
				      // Bytes 5470 to 5510. It shares its hash value with device_verify_title, but
				      // this range is 41 bytes long against 39 there.
				      StringResource(
  			id = "string:offer_verified_device", 
    			  
				  key = "offer_verified_device",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5470, 41),       ),
      )
			
			}
@ResourceContentHash(hash = 515836160)
      internal val Res.string.outcome_cancelled: StringResource by lazy {
				      // Bytes 5512 to 5548, then outcome_declined at 5550.
				      StringResource(
  			id = "string:outcome_cancelled", 
    			  
				  key = "outcome_cancelled",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5512, 37),       ),
      )
			
			}
@ResourceContentHash(hash = 1716156992)
      internal val Res.string.outcome_declined: StringResource by lazy {
				      // Bytes 5550 to 5585. outcome_failed follows at 5587.
				      StringResource(
  			id = "string:outcome_declined", 
    			  
				  key = "outcome_declined",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5550, 36),       ),
      )
			
			}
@ResourceContentHash(hash = 1240645567)
      internal val Res.string.outcome_failed: StringResource by lazy {
				      // Bytes 5587 to 5616, then outcome_interrupted at 5618.
				      StringResource(
  			id = "string:outcome_failed", 
    			  
				  key = "outcome_failed",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5587, 30),       ),
      )
			
			}
@ResourceContentHash(hash = -226155945)
      internal val Res.string.outcome_interrupted: StringResource by lazy {
				      // Bytes 5618 to 5660. outcome_paused starts at 5662.
				      StringResource(
  			id = "string:outcome_interrupted", 
    			  
				  key = "outcome_interrupted",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5618, 43),       ),
      )
			
			}
@ResourceContentHash(hash = -1544431743)
      internal val Res.string.outcome_paused: StringResource by lazy {
				      // Bytes 5662 to 5691, then outcome_unconfirmed at 5693.
				      StringResource(
  			id = "string:outcome_paused", 
    			  
				  key = "outcome_paused",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5662, 30),       ),
      )
			
			}
@ResourceContentHash(hash = -1612604176)
      internal val Res.string.outcome_unconfirmed: StringResource by lazy {
				      // Bytes 5693 to 5739. receipt_in_downloads follows at 5741.
				      StringResource(
  			id = "string:outcome_unconfirmed", 
    			  
				  key = "outcome_unconfirmed",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5693, 47),       ),
      )
			
			}
@ResourceContentHash(hash = 1369048245)
      internal val Res.string.receipt_in_downloads: StringResource by lazy {
				      // Bytes 5741 to 5784, then receipt_in_folder at 5786.
				      StringResource(
  			id = "string:receipt_in_downloads", 
    			  
				  key = "receipt_in_downloads",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5741, 44),       ),
      )
			
			}
@ResourceContentHash(hash = 1027106747)
      internal val Res.string.receipt_in_folder: StringResource by lazy {
				      // Bytes 5786 to 5822. receiving_cannot_listen_body starts at 5824.
				      StringResource(
  			id = "string:receipt_in_folder", 
    			  
				  key = "receipt_in_folder",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5786, 37),       ),
      )
			
			}
@ResourceContentHash(hash = -64937719)
      internal val Res.string.receiving_cannot_listen_body: StringResource by lazy {
				      // Length 104 covers bytes 5824 to 5927, then receiving_cannot_listen_title
				      // at 5929.
				      StringResource(
  			id = "string:receiving_cannot_listen_body", 
    			  
				  key = "receiving_cannot_listen_body",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5824, 104),       ),
      )
			
			}
@ResourceContentHash(hash = 1077965231)
      internal val Res.string.receiving_cannot_listen_title: StringResource by lazy {
				      // Bytes 5929 to 5997, the highest offset any entry here reads; the lowest is
				      // 334, in action_accept.
				      StringResource(
  			id = "string:receiving_cannot_listen_title", 
    			  
				  key = "receiving_cannot_listen_title",
    items = setOf(
              ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5929, 69),       ),
      )
			
			}
/**
 * InternalResourceApi is an opt-in marker, so any caller must opt in to that API before it can
 * call this function. The function fills the map it is given and returns nothing.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // Each put reads its accessor, which runs that accessor's lazy initializer on first use. After
  // this function returns, all 100 StringResource objects exist and sit in the map under their
  // keys.
  map.put("action_accept", Res.string.action_accept)
  // put replaces any value already stored under the same key. If the caller's map already held an
  // "action_cancel" entry, this line overwrites it with this file's resource.
  map.put("action_cancel", Res.string.action_cancel)
  map.put("action_clear", Res.string.action_clear)
  map.put("action_close", Res.string.action_close)
  map.put("action_decline", Res.string.action_decline)
  map.put("action_done", Res.string.action_done)
  map.put("action_open", Res.string.action_open)
  map.put("action_pause", Res.string.action_pause)
  map.put("action_remove", Res.string.action_remove)
  map.put("action_resume", Res.string.action_resume)
  map.put("action_send", Res.string.action_send)
  map.put("action_share", Res.string.action_share)
  map.put("action_show_in_downloads", Res.string.action_show_in_downloads)
  map.put("action_show_in_folder", Res.string.action_show_in_folder)
  // The string passed to put matches the key argument inside the accessor, here "app_name". If the
  // two differed, a lookup by key would return a resource whose own key is something else.
  map.put("app_name", Res.string.app_name)
  map.put("confirm_send_body", Res.string.confirm_send_body)
  map.put("confirm_send_dont", Res.string.confirm_send_dont)
  map.put("confirm_send_title", Res.string.confirm_send_title)
  map.put("device_accept_description", Res.string.device_accept_description)
  map.put("device_accept_needs_verification", Res.string.device_accept_needs_verification)
  map.put("device_accept_title", Res.string.device_accept_title)
  map.put("device_block_title", Res.string.device_block_title)
  map.put("device_blocked", Res.string.device_blocked)
  // These lines follow key order even where the byte offsets do not: device_forget reads from
  // 1638, after the other device_forget entries. The order of puts has no effect on which bytes
  // each resource reads.
  map.put("device_forget", Res.string.device_forget)
  map.put("device_forget_body", Res.string.device_forget_body)
  map.put("device_forget_confirm", Res.string.device_forget_confirm)
  map.put("device_forget_title", Res.string.device_forget_title)
  map.put("device_given_name", Res.string.device_given_name)
  map.put("device_mirror_description", Res.string.device_mirror_description)
  map.put("device_mirror_needs_verification", Res.string.device_mirror_needs_verification)
  map.put("device_mirror_title", Res.string.device_mirror_title)
  map.put("device_nickname", Res.string.device_nickname)
  map.put("device_unknown", Res.string.device_unknown)
  map.put("device_verify_description", Res.string.device_verify_description)
  map.put("device_verify_title", Res.string.device_verify_title)
  // dialog_cancel and action_cancel are stored under separate keys, so both survive in the map
  // even though they carry the same hash value.
  map.put("dialog_cancel", Res.string.dialog_cancel)
  map.put("dialog_save", Res.string.dialog_save)
  map.put("fingerprint_label", Res.string.fingerprint_label)
  // history_clear and action_clear are two separate map entries that read 29 and 28 bytes. The key
  // used for the lookup decides which range is read.
  map.put("history_clear", Res.string.history_clear)
  map.put("history_clear_body", Res.string.history_clear_body)
  map.put("history_clear_title", Res.string.history_clear_title)
  map.put("history_empty", Res.string.history_empty)
  map.put("history_title", Res.string.history_title)
  map.put("home_cannot_send", Res.string.home_cannot_send)
  map.put("home_clipboard_empty", Res.string.home_clipboard_empty)
  map.put("home_device_switch", Res.string.home_device_switch)
  map.put("home_empty_scanning", Res.string.home_empty_scanning)
  map.put("home_empty_title", Res.string.home_empty_title)
  map.put("home_received_clear_body", Res.string.home_received_clear_body)
  map.put("home_received_clear_body_folder", Res.string.home_received_clear_body_folder)
  map.put("home_received_clear_title", Res.string.home_received_clear_title)
  map.put("home_received_from", Res.string.home_received_from)
  map.put("home_received_from_folder", Res.string.home_received_from_folder)
  map.put("home_receives_while_open", Res.string.home_receives_while_open)
  map.put("home_section_history_link", Res.string.home_section_history_link)
  map.put("home_section_received", Res.string.home_section_received)
  map.put("home_section_recent", Res.string.home_section_recent)
  map.put("home_section_transfers", Res.string.home_section_transfers)
  map.put("home_sending_to", Res.string.home_sending_to)
  map.put("home_settings", Res.string.home_settings)
  map.put("home_target_hint", Res.string.home_target_hint)
  map.put("home_tile_clipboard", Res.string.home_tile_clipboard)
  map.put("home_tile_clipboard_subtitle", Res.string.home_tile_clipboard_subtitle)
  map.put("home_tile_files", Res.string.home_tile_files)
  map.put("home_tile_files_subtitle", Res.string.home_tile_files_subtitle)
  map.put("home_tile_photos", Res.string.home_tile_photos)
  map.put("home_tile_photos_subtitle", Res.string.home_tile_photos_subtitle)
  map.put("home_tile_text", Res.string.home_tile_text)
  map.put("home_tile_text_subtitle", Res.string.home_tile_text_subtitle)
  map.put("no_identity_title", Res.string.no_identity_title)
  // notification_confirm_send and confirm_send_title share a hash value but are separate map
  // entries that read different ranges, 53 and 46 bytes long.
  map.put("notification_confirm_send", Res.string.notification_confirm_send)
  map.put("notification_confirm_send_text", Res.string.notification_confirm_send_text)
  map.put("notification_not_received_from", Res.string.notification_not_received_from)
  map.put("notification_not_sent_to", Res.string.notification_not_sent_to)
  map.put("notification_offer", Res.string.notification_offer)
  map.put("notification_offer_check_device", Res.string.notification_offer_check_device)
  map.put("notification_offer_new_device", Res.string.notification_offer_new_device)
  map.put("notification_received_from", Res.string.notification_received_from)
  map.put("notification_receiving_from", Res.string.notification_receiving_from)
  map.put("notification_sending_to", Res.string.notification_sending_to)
  map.put("notification_sent_to", Res.string.notification_sent_to)
  map.put("notification_text_copied", Res.string.notification_text_copied)
  map.put("notification_text_received", Res.string.notification_text_received)
  map.put("offer_known_device", Res.string.offer_known_device)
  map.put("offer_name_clash", Res.string.offer_name_clash)
  map.put("offer_new_device", Res.string.offer_new_device)
  map.put("offer_new_device_body", Res.string.offer_new_device_body)
  // offer_text is stored apart from home_tile_text even though both carry hash value 659258956.
  map.put("offer_text", Res.string.offer_text)
  map.put("offer_title", Res.string.offer_title)
  // offer_verified_device and device_verify_title stay distinct keys in the map, with ranges of 41
  // and 39 bytes.
  map.put("offer_verified_device", Res.string.offer_verified_device)
  map.put("outcome_cancelled", Res.string.outcome_cancelled)
  map.put("outcome_declined", Res.string.outcome_declined)
  map.put("outcome_failed", Res.string.outcome_failed)
  map.put("outcome_interrupted", Res.string.outcome_interrupted)
  map.put("outcome_paused", Res.string.outcome_paused)
  map.put("outcome_unconfirmed", Res.string.outcome_unconfirmed)
  map.put("receipt_in_downloads", Res.string.receipt_in_downloads)
  map.put("receipt_in_folder", Res.string.receipt_in_folder)
  map.put("receiving_cannot_listen_body", Res.string.receiving_cannot_listen_body)
  // This is the last entry. An accessor added above also needs its own put here; otherwise a get
  // by its key on the filled map returns null.
  map.put("receiving_cannot_listen_title", Res.string.receiving_cannot_listen_title)
}
