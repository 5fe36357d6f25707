/*
 * Converts control messages between JSON plaintext bytes and ControlMessage values, in both
 * directions. Parsing first checks the byte length, then reads one strict JSON object and
 * dispatches on its type field to per-type readers. Any JsonViolation raised along the way becomes
 * Parsed.Fatal through parsing. Offer is the only type that can also yield Parsed.Declined, so a
 * well-formed offer with an unknown kind or an oversized item is declined rather than treated as
 * fatal. Encoding writes the same type names and keys that parsing reads.
 */
package com.solrifen.escaperope.core.protocol.message

import com.solrifen.escaperope.core.protocol.ProtocolLimits
import com.solrifen.escaperope.core.protocol.json.JsonValue
import com.solrifen.escaperope.core.protocol.json.JsonViolation
import com.solrifen.escaperope.core.protocol.json.StrictJson
import com.solrifen.escaperope.core.protocol.json.array
import com.solrifen.escaperope.core.protocol.json.asObject
import com.solrifen.escaperope.core.protocol.json.integer
import com.solrifen.escaperope.core.protocol.json.integerOrNull
import com.solrifen.escaperope.core.protocol.json.isLowercaseHex
import com.solrifen.escaperope.core.protocol.json.raw
import com.solrifen.escaperope.core.protocol.json.text
import com.solrifen.escaperope.core.protocol.json.textOrNull
import com.solrifen.escaperope.core.protocol.json.violation
import com.solrifen.escaperope.core.protocol.json.writeJsonObject

fun ControlMessage.Companion.parse(plaintext: ByteArray): Parsed<ControlMessage> {
    // The lower bound of 2 is the length of the smallest JSON object, "{}"; any size outside the
    // range is fatal before any JSON is read.
    if (plaintext.size !in 2..ProtocolLimits.MAX_CONTROL_PLAINTEXT) return Parsed.Fatal("control size out of bounds")
    return parsing {
        val json = StrictJson.readObject(plaintext)
        // Every branch except offer yields a bare ControlMessage that the let below wraps in
        // Parsed.Valid; offer returns its own Parsed so it can report Declined.
        when (json.text("type")) {
            "item" -> ControlMessage.Item(json.index(), json.integer("offset"))
            "complete" -> ControlMessage.Complete
            "offer" -> return@parsing parseOffer(json)
            "accept" -> parseAccept(json)
            "decline" -> ControlMessage.Decline(DeclineReason.fromWireName(json.text("reason")))
            "itemDone" -> ControlMessage.ItemDone(json.index())
            "pause" -> ControlMessage.Pause
            "resume" -> ControlMessage.Resume
            "cancel" -> ControlMessage.Cancel
            "error" -> parseError(json)
            else -> violation("unknown message type")
        }.let { Parsed.Valid(it) }
    }
}

fun ControlMessage.encode(): ByteArray = writeJsonObject {
    when (this@encode) {
        is ControlMessage.Offer -> {
            text("type", "offer")
            text("transferId", transferId.hex)
            objects("items", items) {
                text("kind", it.kind.wireName)
                textIfPresent("name", it.name)
                integer("size", it.size)
                integerIfPresent("modifiedAt", it.modifiedAt)
                textIfPresent("mediaType", it.mediaType)
            }
        }
        is ControlMessage.Accept -> {
            text("type", "accept")
            objects("items", items) {
                integer("index", it.index.toLong())
                // Done writes done=true, and Partial writes offset and prefixHash, which matches
                // the exactly-one-of rule that parseAccept enforces.
                when (it) {
                    is HeldItem.Done -> flag("done", true)
                    is HeldItem.Partial -> {
                        integer("offset", it.offset)
                        text("prefixHash", it.prefixHash)
                    }
                }
            }
        }
        is ControlMessage.Decline -> {
            text("type", "decline")
            text("reason", reason.wireName)
        }
        is ControlMessage.Item -> {
            text("type", "item")
            integer("index", index.toLong())
            integer("offset", offset)
        }
        is ControlMessage.ItemDone -> {
            text("type", "itemDone")
            integer("index", index.toLong())
        }
        ControlMessage.Complete -> text("type", "complete")
        ControlMessage.Pause -> text("type", "pause")
        ControlMessage.Resume -> text("type", "resume")
        ControlMessage.Cancel -> text("type", "cancel")
        is ControlMessage.Error -> {
            text("type", "error")
            text("code", code.wireName)
            textIfPresent("detail", detail)
        }
    }
}

/**
 * Item problems that only lead to a decline are recorded as flags, not returned at once, so a
 * structural violation in any later item still ends as Fatal.
 */
private fun parseOffer(json: JsonValue.Object): Parsed<ControlMessage> {
    val transferId = TransferId.parse(json.text("transferId"))
        ?: violation("transferId is not 32 lowercase hex")
    val jsonItems = json.array("items")
    if (jsonItems.size !in 1..ProtocolLimits.MAX_ITEMS_PER_OFFER) violation("item count out of bounds")
    var unknownKind = false
    var sizeTooLarge = false
    val items = ArrayList<OfferItem>(jsonItems.size)
    var total = 0L
    for (element in jsonItems) {
        val fields = element.asObject("item")
        val kind = ItemKind.fromWireName(fields.text("kind"))
        val size = fields.integer("size")
        // The total includes items of unknown kind and is range-checked only after the loop.
        total += size
        when (kind) {
            null -> unknownKind = true // declined only after the whole offer has been validated
            ItemKind.File -> items += fileItem(fields, size)
            ItemKind.Text -> {
                if (size < 1L) violation("empty text")
                if (size > ProtocolLimits.MAX_TEXT_SIZE) sizeTooLarge = true
                items += OfferItem(kind, size)
            }
            ItemKind.Notification -> {
                if (size < 2L) violation("notification too small")
                if (size > ProtocolLimits.MAX_NOTIFICATION_SIZE) sizeTooLarge = true
                items += OfferItem(kind, size)
            }
        }
    }
    // The post-loop checks run in a fixed order: total range (fatal), unknown kind (Unsupported),
    // mixing rule (fatal), oversize (TooLarge). Example: one text plus one unknown-kind item is
    // declined as Unsupported, even though two items would otherwise break the one-item rule.
    if (total > ProtocolLimits.MAX_SAFE_INTEGER) violation("total size out of range")
    if (unknownKind) return Parsed.Declined(DeclineReason.Unsupported)
    // Any number of file items is allowed, but a text or notification must be the only item; for
    // example, a file plus a text, or two texts, is fatal.
    val allFiles = items.all { it.kind == ItemKind.File }
    if (!allFiles && items.size != 1) violation("text and notification offers carry exactly one item")
    if (sizeTooLarge) return Parsed.Declined(DeclineReason.TooLarge)
    return Parsed.Valid(ControlMessage.Offer(transferId, items))
}

/**
 * The name is required and limited by its UTF-8 byte count, not its character count, so three
 * 2-byte characters count as 6.
 */
private fun fileItem(fields: JsonValue.Object, size: Long): OfferItem {
    val name = fields.text("name")
    if (name.encodeToByteArray().size !in 1..ProtocolLimits.MAX_ITEM_NAME_BYTES) violation("name length out of bounds")
    val modifiedAt = fields.integerOrNull("modifiedAt")
    val mediaType = fields.textOrNull("mediaType")
    if (mediaType != null && mediaType.encodeToByteArray().size > ProtocolLimits.MAX_MEDIA_TYPE_BYTES) {
        violation("mediaType too long")
    }
    return OfferItem(ItemKind.File, size, name, modifiedAt, mediaType)
}

/**
 * Indices must strictly increase; because previous starts at -1, the first index must be at least
 * 0. For example, 0,2,5 passes, while 0,0 or 3,1 is fatal. An empty items array yields an Accept
 * with no entries.
 */
private fun parseAccept(json: JsonValue.Object): ControlMessage.Accept {
    var previous = -1
    val items = json.array("items").map { element ->
        val fields = element.asObject("accept entry")
        val index = fields.index()
        if (index <= previous) violation("indices not strictly increasing")
        previous = index
        // done is read raw, whatever its JSON type, so that false or a non-boolean value is
        // rejected below rather than treated as absent.
        val done = fields.raw("done")
        val offset = fields.integerOrNull("offset")
        if ((done == null) == (offset == null)) violation("entry must have exactly one of done and offset")
        if (done != null) {
            if ((done as? JsonValue.Bool)?.value != true) violation("done must be true")
            HeldItem.Done(index)
        } else {
            // offset is non-null here because the exactly-one check above rejected entries where
            // both fields are missing.
            if (offset!! < 1L) violation("offset must be positive")
            val prefixHash = fields.text("prefixHash")
            if (!prefixHash.isLowercaseHex(PREFIX_HASH_HEX_LENGTH)) {
                violation("prefixHash is not 64 lowercase hex")
            }
            HeldItem.Partial(index, offset, prefixHash)
        }
    }
    return ControlMessage.Accept(items)
}

/**
 * An unknown code string maps to Internal instead of failing; detail is optional and limited by
 * its UTF-8 byte length.
 */
private fun parseError(json: JsonValue.Object): ControlMessage.Error {
    val code = ErrorCode.fromWireName(json.text("code"))
    val detail = json.textOrNull("detail")
    if (detail != null && detail.encodeToByteArray().size > ProtocolLimits.MAX_ERROR_DETAIL_BYTES) {
        violation("detail too long")
    }
    return ControlMessage.Error(code, detail)
}

/**
 * Values above Int.MAX_VALUE are rejected so that toInt cannot wrap; for example, 2147483648 would
 * otherwise become negative. This function itself does not reject negative values.
 */
private fun JsonValue.Object.index(): Int {
    val value = integer("index")
    if (value > Int.MAX_VALUE) violation("index out of range")
    return value.toInt()
}

/**
 * A JsonViolation thrown inside read becomes Fatal with its message, or "invalid message" when it
 * has none; other exceptions propagate unchanged.
 */
internal inline fun <T> parsing(read: () -> Parsed<T>): Parsed<T> = try {
    read()
} catch (e: JsonViolation) {
    Parsed.Fatal(e.message ?: "invalid message")
}

private const val PREFIX_HASH_HEX_LENGTH = 64
