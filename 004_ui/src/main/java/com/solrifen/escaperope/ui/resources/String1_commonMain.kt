/*
 * Declares lazily built string-resource handles for the keys from receiving_not_advertised_body
 * through unsaved_title. Each handle is an extension property on Res.string whose lazy block
 * builds a StringResource from an id, a key and one ResourceItem. That ResourceItem names a byte
 * range, as an offset and a size, inside the single file values/strings.commonMain.cvr. Nothing is
 * read from disk here; the Compose resources library reads that range later, when the string is
 * resolved. _collectCommonMainString1Resources at the end reads every handle and files it in a map
 * the caller supplies, so calling it forces all 76 lazy blocks to run.
 */
package com.solrifen.escaperope.ui.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Private to this file, this directory prefix is the start of every ResourceItem path below.
 * Joined with "values/strings.commonMain.cvr", it gives the one file that all 76 entries point
 * into. Editing it moves every entry at once, so it has to match where the packaged resources sit.
 */
private const val MD: String = "composeResources/com.solrifen.escaperope.ui.resources/"

@ResourceContentHash(1621095022)
internal val Res.string.receiving_not_advertised_body: StringResource by lazy {
      // The first read of this property runs the block and keeps the result. Kotlin's default lazy
      // mode synchronizes that first run, so concurrent first readers all get the same
      // StringResource instance.
      StringResource(
  "string:receiving_not_advertised_body", "receiving_not_advertised_body",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5999, 101),
    )
)
}

/**
 * Byte ranges follow one another with a gap of one. The previous entry covers 101 bytes from 5999,
 * so its last byte is 6099. This one starts at 6101, skipping 6100, and the next starts at 6101 +
 * 86 + 1 = 6188.
 */
@ResourceContentHash(1570487728)
internal val Res.string.receiving_not_advertised_title: StringResource by lazy {
      // The id is the key with "string:" in front, and the key repeats the property name. These
      // are separate literals, so a rename has to change the property name, both strings and the
      // matching map key in the collector together.
      StringResource(
  "string:receiving_not_advertised_title", "receiving_not_advertised_title",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6101, 86),
    )
)
}

/**
 * The ResourceItem set holds one item with an empty qualifier set, so this entry has only a
 * default variant. A variant for a particular locale or other qualifier would be another
 * ResourceItem in this set, with its own qualifiers and its own byte range.
 */
@ResourceContentHash(-1954806644)
internal val Res.string.receiving_off_body: StringResource by lazy {
      StringResource(
  "string:receiving_off_body", "receiving_off_body",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6188, 118),
    )
)
}

/**
 * receiving_off_body ends with 6188 + 118 = 6306. So this title starts at 6307, and its 51 bytes
 * run through 6357.
 */
@ResourceContentHash(-693805431)
internal val Res.string.receiving_off_title: StringResource by lazy {
      StringResource(
  "string:receiving_off_title", "receiving_off_title",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6307, 51),
    )
)
}

/**
 * Starting at 6359 = 6307 + 51 + 1, this entry's 37 bytes end at 6395, which puts
 * recent_received_from at 6397.
 */
@ResourceContentHash(-2032464113)
internal val Res.string.receiving_turn_on: StringResource by lazy {
      StringResource(
  "string:receiving_turn_on", "receiving_turn_on",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6359, 37),
    )
)
}

@ResourceContentHash(-159365364)
internal val Res.string.recent_received_from: StringResource by lazy {
      StringResource(
  "string:recent_received_from", "recent_received_from",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6397, 52),
    )
)
}

/**
 * recent_received_from spans 6397 + 52, so this entry begins at 6450. Its 38 bytes lead on to the
 * next byte-order entry at 6489, which is result_cancelled_by_peer and not result_cancelled.
 */
@ResourceContentHash(1337383001)
internal val Res.string.recent_sent_to: StringResource by lazy {
      StringResource(
  "string:recent_sent_to", "recent_sent_to",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6450, 38),
    )
)
}

/**
 * Declaration order and file order differ here. result_cancelled_by_peer, declared next, sits
 * earlier at 6489 and ends with 6489 + 72 = 6561, so this shorter key starts at 6562. Throughout
 * the file, a key that extends another key's name is stored before the shorter key. An offset
 * therefore can't be inferred from neighbouring declarations, only from the chain of offset + size
 * + 1.
 */
@ResourceContentHash(515836160)
internal val Res.string.result_cancelled: StringResource by lazy {
      StringResource(
  "string:result_cancelled", "result_cancelled",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6562, 36),
    )
)
}

/**
 * At 6489, this range comes directly after recent_sent_to (6450 + 38 + 1). It sits ahead of the
 * shorter result_cancelled in the file even though it is declared after it.
 */
@ResourceContentHash(-874304530)
internal val Res.string.result_cancelled_by_peer: StringResource by lazy {
      StringResource(
  "string:result_cancelled_by_peer", "result_cancelled_by_peer",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6489, 72),
    )
)
}

/**
 * 6599 = 6562 + 36 + 1, so file order picks up again after the cancelled pair, following
 * result_cancelled.
 */
@ResourceContentHash(-170304695)
internal val Res.string.result_could_not_reach: StringResource by lazy {
      StringResource(
  "string:result_could_not_reach", "result_could_not_reach",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6599, 66),
    )
)
}

/**
 * result_could_not_reach ends with 6599 + 66 = 6665, so this one starts at 6666 and covers 75
 * bytes.
 */
@ResourceContentHash(-917036223)
internal val Res.string.result_could_not_verify: StringResource by lazy {
      StringResource(
  "string:result_could_not_verify", "result_could_not_verify",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6666, 75),
    )
)
}

/**
 * The four declined keys are stored as busy at 6742, not_allowed at 6803, too_large at 6903, then
 * plain declined at 6985. 6903 + 81 + 1 = 6985 confirms that too_large ends just before this
 * entry.
 */
@ResourceContentHash(1716156992)
internal val Res.string.result_declined: StringResource by lazy {
      StringResource(
  "string:result_declined", "result_declined",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6985, 35),
    )
)
}

/**
 * Being longer than result_declined, this key comes first among the declined group in the file:
 * 6666 + 75 + 1 = 6742.
 */
@ResourceContentHash(833855537)
internal val Res.string.result_declined_busy: StringResource by lazy {
      StringResource(
  "string:result_declined_busy", "result_declined_busy",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6742, 60),
    )
)
}

@ResourceContentHash(-1225574523)
internal val Res.string.result_declined_not_allowed: StringResource by lazy {
      StringResource(
  "string:result_declined_not_allowed", "result_declined_not_allowed",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6803, 99),
    )
)
}

/**
 * not_allowed ends with 6803 + 99 = 6902, so this range starts at 6903.
 */
@ResourceContentHash(1720880360)
internal val Res.string.result_declined_too_large: StringResource by lazy {
      StringResource(
  "string:result_declined_too_large", "result_declined_too_large",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6903, 81),
    )
)
}

/**
 * 6985 + 35 + 1 = 7021, so once the declined group is done, file order matches declaration order
 * again.
 */
@ResourceContentHash(364452811)
internal val Res.string.result_failed: StringResource by lazy {
      StringResource(
  "string:result_failed", "result_failed",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7021, 49),
    )
)
}

@ResourceContentHash(1166411824)
internal val Res.string.result_incompatible_peer_older: StringResource by lazy {
      StringResource(
  "string:result_incompatible_peer_older", "result_incompatible_peer_older",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7071, 94),
    )
)
}

/**
 * result_incompatible_peer_older spans 7071 + 94, so this sibling starts at 7166 and takes 86
 * bytes.
 */
@ResourceContentHash(1461532962)
internal val Res.string.result_incompatible_this_older: StringResource by lazy {
      StringResource(
  "string:result_incompatible_this_older", "result_incompatible_this_older",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7166, 86),
    )
)
}

@ResourceContentHash(-1290181486)
internal val Res.string.result_interrupted: StringResource by lazy {
      StringResource(
  "string:result_interrupted", "result_interrupted",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7253, 58),
    )
)
}

@ResourceContentHash(367906164)
internal val Res.string.result_not_supported: StringResource by lazy {
      StringResource(
  "string:result_not_supported", "result_not_supported",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7312, 76),
    )
)
}

@ResourceContentHash(-946081717)
internal val Res.string.result_source_changed: StringResource by lazy {
      StringResource(
  "string:result_source_changed", "result_source_changed",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7389, 85),
    )
)
}

/**
 * The storage_here and storage_there entries sit side by side: 7475 + 71 + 1 = 7547.
 */
@ResourceContentHash(853445041)
internal val Res.string.result_storage_here: StringResource by lazy {
      StringResource(
  "string:result_storage_here", "result_storage_here",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7475, 71),
    )
)
}

@ResourceContentHash(1376654211)
internal val Res.string.result_storage_there: StringResource by lazy {
      StringResource(
  "string:result_storage_there", "result_storage_there",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7547, 76),
    )
)
}

/**
 * Ending with 7624 + 86 = 7710, this last result_ entry hands over to send_choose_device at 7711.
 */
@ResourceContentHash(149582012)
internal val Res.string.result_unconfirmed: StringResource by lazy {
      StringResource(
  "string:result_unconfirmed", "result_unconfirmed",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7624, 86),
    )
)
}

@ResourceContentHash(1199008360)
internal val Res.string.send_choose_device: StringResource by lazy {
      StringResource(
  "string:send_choose_device", "send_choose_device",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7711, 38),
    )
)
}

/**
 * At 25 bytes, send_done ties with send_hide as the smallest range declared here. It begins at
 * 7711 + 38 + 1 = 7750.
 */
@ResourceContentHash(1813736665)
internal val Res.string.send_done: StringResource by lazy {
      StringResource(
  "string:send_done", "send_done",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7750, 25),
    )
)
}

@ResourceContentHash(-1185036455)
internal val Res.string.send_encrypted: StringResource by lazy {
      StringResource(
  "string:send_encrypted", "send_encrypted",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7776, 74),
    )
)
}

@ResourceContentHash(406147690)
internal val Res.string.send_hide: StringResource by lazy {
      StringResource(
  "string:send_hide", "send_hide",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7851, 25),
    )
)
}

@ResourceContentHash(2139239368)
internal val Res.string.send_looking_for: StringResource by lazy {
      StringResource(
  "string:send_looking_for", "send_looking_for",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7877, 52),
    )
)
}

@ResourceContentHash(-303275979)
internal val Res.string.send_no_devices: StringResource by lazy {
      StringResource(
  "string:send_no_devices", "send_no_devices",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7930, 55),
    )
)
}

@ResourceContentHash(-1889578687)
internal val Res.string.send_text_placeholder: StringResource by lazy {
      StringResource(
  "string:send_text_placeholder", "send_text_placeholder",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7986, 61),
    )
)
}

@ResourceContentHash(-252073352)
internal val Res.string.send_text_subtitle: StringResource by lazy {
      StringResource(
  "string:send_text_subtitle", "send_text_subtitle",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8048, 50),
    )
)
}

@ResourceContentHash(1198741561)
internal val Res.string.send_title_text: StringResource by lazy {
      StringResource(
  "string:send_title_text", "send_title_text",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8099, 35),
    )
)
}

/**
 * send_to ends with 8135 + 31 = 8166. The next range, at 8167, is
 * settings_black_background_footer, which is declared one block later.
 */
@ResourceContentHash(46555811)
internal val Res.string.send_to: StringResource by lazy {
      StringResource(
  "string:send_to", "send_to",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8135, 31),
    )
)
}

/**
 * The footer variant is stored first (8167, 112 bytes), and this key follows at 8167 + 112 + 1 =
 * 8280.
 */
@ResourceContentHash(-1890385330)
internal val Res.string.settings_black_background: StringResource by lazy {
      StringResource(
  "string:settings_black_background", "settings_black_background",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8280, 57),
    )
)
}

/**
 * Declared after settings_black_background, but stored before it, as the extended-name ordering
 * predicts.
 */
@ResourceContentHash(1536489100)
internal val Res.string.settings_black_background_footer: StringResource by lazy {
      StringResource(
  "string:settings_black_background_footer", "settings_black_background_footer",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8167, 112),
    )
)
}

@ResourceContentHash(434763486)
internal val Res.string.settings_device_name: StringResource by lazy {
      StringResource(
  "string:settings_device_name", "settings_device_name",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8338, 36),
    )
)
}

/**
 * Starting at 8338 + 36 + 1 = 8375, this 126-byte range is one of the larger ones in the settings
 * group.
 */
@ResourceContentHash(-131675246)
internal val Res.string.settings_devices_empty: StringResource by lazy {
      StringResource(
  "string:settings_devices_empty", "settings_devices_empty",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8375, 126),
    )
)
}

@ResourceContentHash(-1248751856)
internal val Res.string.settings_known_only_title: StringResource by lazy {
      StringResource(
  "string:settings_known_only_title", "settings_known_only_title",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8502, 57),
    )
)
}

@ResourceContentHash(1223097167)
internal val Res.string.settings_launch_at_login: StringResource by lazy {
      StringResource(
  "string:settings_launch_at_login", "settings_launch_at_login",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8560, 52),
    )
)
}

@ResourceContentHash(1187853972)
internal val Res.string.settings_receive_folder: StringResource by lazy {
      StringResource(
  "string:settings_receive_folder", "settings_receive_folder",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8613, 63),
    )
)
}

/**
 * The while_open footer comes first at 8677 and runs 232 bytes, so this shorter key starts at 8677
 * + 232 + 1 = 8910. The receiving title follows at 8910 + 161 + 1 = 9072.
 */
@ResourceContentHash(-636139612)
internal val Res.string.settings_receiving_footer: StringResource by lazy {
      StringResource(
  "string:settings_receiving_footer", "settings_receiving_footer",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8910, 161),
    )
)
}

/**
 * At 232 bytes, this is the second-largest range declared here. It begins at 8613 + 63 + 1 = 8677.
 */
@ResourceContentHash(-180327267)
internal val Res.string.settings_receiving_footer_while_open: StringResource by lazy {
      StringResource(
  "string:settings_receiving_footer_while_open", "settings_receiving_footer_while_open",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8677, 232),
    )
)
}

@ResourceContentHash(839296163)
internal val Res.string.settings_receiving_title: StringResource by lazy {
      StringResource(
  "string:settings_receiving_title", "settings_receiving_title",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9072, 68),
    )
)
}

/**
 * settings_receiving_title ends with 9072 + 68 = 9140, and the three section headers follow in
 * declaration order: 9141, 9198 and 9245.
 */
@ResourceContentHash(1253368758)
internal val Res.string.settings_section_devices: StringResource by lazy {
      StringResource(
  "string:settings_section_devices", "settings_section_devices",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9141, 56),
    )
)
}

@ResourceContentHash(-1560329026)
internal val Res.string.settings_section_receiving: StringResource by lazy {
      StringResource(
  "string:settings_section_receiving", "settings_section_receiving",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9198, 46),
    )
)
}

@ResourceContentHash(1876071085)
internal val Res.string.settings_section_this_device: StringResource by lazy {
      StringResource(
  "string:settings_section_this_device", "settings_section_this_device",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9245, 52),
    )
)
}

/**
 * The show_received chain is stored longest name first. footer_folder is at 9298, footer at 9298 +
 * 112 + 1 = 9411, and this key at 9411 + 89 + 1 = 9501.
 */
@ResourceContentHash(814955324)
internal val Res.string.settings_show_received: StringResource by lazy {
      StringResource(
  "string:settings_show_received", "settings_show_received",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9501, 66),
    )
)
}

@ResourceContentHash(1728910103)
internal val Res.string.settings_show_received_footer: StringResource by lazy {
      StringResource(
  "string:settings_show_received_footer", "settings_show_received_footer",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9411, 89),
    )
)
}

@ResourceContentHash(1438817223)
internal val Res.string.settings_show_received_footer_folder: StringResource by lazy {
      StringResource(
  "string:settings_show_received_footer_folder", "settings_show_received_footer_folder",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9298, 112),
    )
)
}

/**
 * At 247 bytes, this is the largest range declared here. It starts at 9501 + 66 + 1 = 9568 and
 * ends with 9815, just before settings_title at 9816.
 */
@ResourceContentHash(950005473)
internal val Res.string.settings_this_device_footer: StringResource by lazy {
      StringResource(
  "string:settings_this_device_footer", "settings_this_device_footer",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9568, 247),
    )
)
}

@ResourceContentHash(2128440428)
internal val Res.string.settings_title: StringResource by lazy {
      StringResource(
  "string:settings_title", "settings_title",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9816, 34),
    )
)
}

@ResourceContentHash(1612078616)
internal val Res.string.settings_version_label: StringResource by lazy {
      StringResource(
  "string:settings_version_label", "settings_version_label",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9851, 42),
    )
)
}

/**
 * The time_ entries are short, 28 to 36 bytes, and follow declaration order. time_days starts at
 * 9851 + 42 + 1 = 9894.
 */
@ResourceContentHash(-1437831907)
internal val Res.string.time_days: StringResource by lazy {
      StringResource(
  "string:time_days", "time_days",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9894, 33),
    )
)
}

@ResourceContentHash(-77715167)
internal val Res.string.time_hours: StringResource by lazy {
      StringResource(
  "string:time_hours", "time_hours",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9928, 34),
    )
)
}

@ResourceContentHash(-854207772)
internal val Res.string.time_minutes: StringResource by lazy {
      StringResource(
  "string:time_minutes", "time_minutes",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9963, 36),
    )
)
}

/**
 * 10000 is simply 9963 + 36 + 1 from time_minutes; the round number has no other meaning in the
 * code.
 */
@ResourceContentHash(362499004)
internal val Res.string.time_now: StringResource by lazy {
      StringResource(
  "string:time_now", "time_now",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10000, 28),
    )
)
}

@ResourceContentHash(995370213)
internal val Res.string.time_weeks: StringResource by lazy {
      StringResource(
  "string:time_weeks", "time_weeks",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10029, 34),
    )
)
}

/**
 * The awaited chain runs paused_by at 10064, then paused at 10064 + 82 + 1 = 10147, and this key
 * last at 10147 + 67 + 1 = 10215.
 */
@ResourceContentHash(1235096026)
internal val Res.string.transfer_awaited: StringResource by lazy {
      StringResource(
  "string:transfer_awaited", "transfer_awaited",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10215, 96),
    )
)
}

@ResourceContentHash(-540166695)
internal val Res.string.transfer_awaited_paused: StringResource by lazy {
      StringResource(
  "string:transfer_awaited_paused", "transfer_awaited_paused",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10147, 67),
    )
)
}

@ResourceContentHash(-1664320604)
internal val Res.string.transfer_awaited_paused_by: StringResource by lazy {
      StringResource(
  "string:transfer_awaited_paused_by", "transfer_awaited_paused_by",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10064, 82),
    )
)
}

/**
 * Back in declaration order after the awaited chain: 10215 + 96 + 1 = 10312.
 */
@ResourceContentHash(1865851125)
internal val Res.string.transfer_awaiting_answer: StringResource by lazy {
      StringResource(
  "string:transfer_awaiting_answer", "transfer_awaiting_answer",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10312, 72),
    )
)
}

/**
 * At 132 bytes, this range starts at 10312 + 72 + 1 = 10385. The confirm and title entries follow
 * it in the file at 10518 and 10578.
 */
@ResourceContentHash(1488052206)
internal val Res.string.transfer_cancel_waiting_body: StringResource by lazy {
      StringResource(
  "string:transfer_cancel_waiting_body", "transfer_cancel_waiting_body",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10385, 132),
    )
)
}

@ResourceContentHash(-975580157)
internal val Res.string.transfer_cancel_waiting_confirm: StringResource by lazy {
      StringResource(
  "string:transfer_cancel_waiting_confirm", "transfer_cancel_waiting_confirm",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10518, 59),
    )
)
}

@ResourceContentHash(537645764)
internal val Res.string.transfer_cancel_waiting_title: StringResource by lazy {
      StringResource(
  "string:transfer_cancel_waiting_title", "transfer_cancel_waiting_title",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10578, 65),
    )
)
}

@ResourceContentHash(-1256768930)
internal val Res.string.transfer_confirming: StringResource by lazy {
      StringResource(
  "string:transfer_confirming", "transfer_confirming",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10644, 83),
    )
)
}

@ResourceContentHash(-1752716438)
internal val Res.string.transfer_connecting: StringResource by lazy {
      StringResource(
  "string:transfer_connecting", "transfer_connecting",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10728, 55),
    )
)
}

@ResourceContentHash(1455058384)
internal val Res.string.transfer_finishing: StringResource by lazy {
      StringResource(
  "string:transfer_finishing", "transfer_finishing",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10784, 42),
    )
)
}

@ResourceContentHash(-976538222)
internal val Res.string.transfer_from: StringResource by lazy {
      StringResource(
  "string:transfer_from", "transfer_from",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10827, 33),
    )
)
}

@ResourceContentHash(-443210308)
internal val Res.string.transfer_keep_waiting: StringResource by lazy {
      StringResource(
  "string:transfer_keep_waiting", "transfer_keep_waiting",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10861, 45),
    )
)
}

/**
 * transfer_paused_by is stored first at 10907 with 46 bytes, so this key starts at 10907 + 46 + 1
 * = 10954.
 */
@ResourceContentHash(-1544431743)
internal val Res.string.transfer_paused: StringResource by lazy {
      StringResource(
  "string:transfer_paused", "transfer_paused",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10954, 31),
    )
)
}

@ResourceContentHash(1487536629)
internal val Res.string.transfer_paused_by: StringResource by lazy {
      StringResource(
  "string:transfer_paused_by", "transfer_paused_by",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10907, 46),
    )
)
}

/**
 * transfer_paused ends with 10954 + 31 = 10984, and this entry starts at 10986.
 */
@ResourceContentHash(-685248444)
internal val Res.string.transfer_to: StringResource by lazy {
      StringResource(
  "string:transfer_to", "transfer_to",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10986, 31),
    )
)
}

@ResourceContentHash(1952539586)
internal val Res.string.transfer_waiting: StringResource by lazy {
      StringResource(
  "string:transfer_waiting", "transfer_waiting",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11018, 60),
    )
)
}

@ResourceContentHash(1697769269)
internal val Res.string.unsaved_body: StringResource by lazy {
      StringResource(
  "string:unsaved_body", "unsaved_body",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11079, 164),
    )
)
}

/**
 * The last range: unsaved_body spans 11079 + 164, so this starts at 11244. It ends with 11244 + 57
 * = 11301, the highest end among the entries here.
 */
@ResourceContentHash(-952288366)
internal val Res.string.unsaved_title: StringResource by lazy {
      StringResource(
  "string:unsaved_title", "unsaved_title",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11244, 57),
    )
)
}

/**
 * Opting in to InternalResourceApi is required to call this. It fills the given map in place under
 * each bare key, without the "string:" prefix, and returns nothing. Each Res.string read runs that
 * property's lazy block on first use, so one call constructs all 76 StringResource objects.
 * map.put replaces any value already stored under the same key, so earlier entries under these
 * names are overwritten. The 76 keys are distinct, so no put replaces another from the same call.
 */
@InternalResourceApi
internal fun _collectCommonMainString1Resources(map: MutableMap<String, StringResource>) {
  // The map key here is the bare key string, matching the second StringResource argument, not the
  // "string:"-prefixed id.
  map.put("receiving_not_advertised_body", Res.string.receiving_not_advertised_body)
  map.put("receiving_not_advertised_title", Res.string.receiving_not_advertised_title)
  map.put("receiving_off_body", Res.string.receiving_off_body)
  map.put("receiving_off_title", Res.string.receiving_off_title)
  map.put("receiving_turn_on", Res.string.receiving_turn_on)
  map.put("recent_received_from", Res.string.recent_received_from)
  map.put("recent_sent_to", Res.string.recent_sent_to)
  // Puts follow declaration order, not byte order. result_cancelled is inserted before
  // result_cancelled_by_peer, although its range lies after it in the file.
  map.put("result_cancelled", Res.string.result_cancelled)
  map.put("result_cancelled_by_peer", Res.string.result_cancelled_by_peer)
  map.put("result_could_not_reach", Res.string.result_could_not_reach)
  map.put("result_could_not_verify", Res.string.result_could_not_verify)
  map.put("result_declined", Res.string.result_declined)
  map.put("result_declined_busy", Res.string.result_declined_busy)
  map.put("result_declined_not_allowed", Res.string.result_declined_not_allowed)
  map.put("result_declined_too_large", Res.string.result_declined_too_large)
  map.put("result_failed", Res.string.result_failed)
  map.put("result_incompatible_peer_older", Res.string.result_incompatible_peer_older)
  map.put("result_incompatible_this_older", Res.string.result_incompatible_this_older)
  map.put("result_interrupted", Res.string.result_interrupted)
  map.put("result_not_supported", Res.string.result_not_supported)
  map.put("result_source_changed", Res.string.result_source_changed)
  map.put("result_storage_here", Res.string.result_storage_here)
  map.put("result_storage_there", Res.string.result_storage_there)
  map.put("result_unconfirmed", Res.string.result_unconfirmed)
  map.put("send_choose_device", Res.string.send_choose_device)
  map.put("send_done", Res.string.send_done)
  map.put("send_encrypted", Res.string.send_encrypted)
  map.put("send_hide", Res.string.send_hide)
  map.put("send_looking_for", Res.string.send_looking_for)
  map.put("send_no_devices", Res.string.send_no_devices)
  map.put("send_text_placeholder", Res.string.send_text_placeholder)
  map.put("send_text_subtitle", Res.string.send_text_subtitle)
  map.put("send_title_text", Res.string.send_title_text)
  map.put("send_to", Res.string.send_to)
  map.put("settings_black_background", Res.string.settings_black_background)
  map.put("settings_black_background_footer", Res.string.settings_black_background_footer)
  map.put("settings_device_name", Res.string.settings_device_name)
  map.put("settings_devices_empty", Res.string.settings_devices_empty)
  map.put("settings_known_only_title", Res.string.settings_known_only_title)
  map.put("settings_launch_at_login", Res.string.settings_launch_at_login)
  map.put("settings_receive_folder", Res.string.settings_receive_folder)
  map.put("settings_receiving_footer", Res.string.settings_receiving_footer)
  // Keys are literals checked by nothing else here, so a typo would file the handle under the
  // wrong name without any error.
  map.put("settings_receiving_footer_while_open", Res.string.settings_receiving_footer_while_open)
  map.put("settings_receiving_title", Res.string.settings_receiving_title)
  map.put("settings_section_devices", Res.string.settings_section_devices)
  map.put("settings_section_receiving", Res.string.settings_section_receiving)
  map.put("settings_section_this_device", Res.string.settings_section_this_device)
  map.put("settings_show_received", Res.string.settings_show_received)
  map.put("settings_show_received_footer", Res.string.settings_show_received_footer)
  map.put("settings_show_received_footer_folder", Res.string.settings_show_received_footer_folder)
  map.put("settings_this_device_footer", Res.string.settings_this_device_footer)
  map.put("settings_title", Res.string.settings_title)
  map.put("settings_version_label", Res.string.settings_version_label)
  map.put("time_days", Res.string.time_days)
  map.put("time_hours", Res.string.time_hours)
  map.put("time_minutes", Res.string.time_minutes)
  map.put("time_now", Res.string.time_now)
  map.put("time_weeks", Res.string.time_weeks)
  map.put("transfer_awaited", Res.string.transfer_awaited)
  map.put("transfer_awaited_paused", Res.string.transfer_awaited_paused)
  map.put("transfer_awaited_paused_by", Res.string.transfer_awaited_paused_by)
  map.put("transfer_awaiting_answer", Res.string.transfer_awaiting_answer)
  map.put("transfer_cancel_waiting_body", Res.string.transfer_cancel_waiting_body)
  map.put("transfer_cancel_waiting_confirm", Res.string.transfer_cancel_waiting_confirm)
  map.put("transfer_cancel_waiting_title", Res.string.transfer_cancel_waiting_title)
  map.put("transfer_confirming", Res.string.transfer_confirming)
  map.put("transfer_connecting", Res.string.transfer_connecting)
  map.put("transfer_finishing", Res.string.transfer_finishing)
  map.put("transfer_from", Res.string.transfer_from)
  map.put("transfer_keep_waiting", Res.string.transfer_keep_waiting)
  map.put("transfer_paused", Res.string.transfer_paused)
  map.put("transfer_paused_by", Res.string.transfer_paused_by)
  map.put("transfer_to", Res.string.transfer_to)
  map.put("transfer_waiting", Res.string.transfer_waiting)
  map.put("unsaved_body", Res.string.unsaved_body)
  // After this final put, the map holds one entry for each of the 76 handles declared above, with
  // any earlier values under those keys replaced.
  map.put("unsaved_title", Res.string.unsaved_title)
}
