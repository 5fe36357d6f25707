package com.solrifen.escaperope.shared.trust

import com.solrifen.escaperope.core.protocol.DeviceId

/**
 * Everything known about a device this installation is paired with — its authentication record
 * (public key, timestamps, verified/blocked flags) and its per-device preferences.
 */

//וידוי: מכשיר מהימן - מחלקת נתונים
data class TrustedDevice(
    val id: DeviceId,
    val publicKeyHex: String,    //מפתח ציבורי
    val givenName: String,       //השם שניתן
    val nickname: String? = null, //כינוי
    val firstSeen: Long,         //ראיה ראשונה
    val lastSeen: Long,          //ראיה אחרונה
    val verified: Boolean = false,  //האם מאומת
    val blocked: Boolean = false,   //האם חסום
    val confirmedForSending: Boolean = false,  //אושר לשליחה
    /** Accept incoming files without confirmation prompts. */
    val acceptAutomatically: Boolean = false,  //מקבל כל קובץ באופן אוטומטי
    /** Surface system notifications for this device's events. */
    val showNotifications: Boolean = false,    //קבלת התראות
    val platform: String? = null, //שם מערכת ההפעלה
) {
    /** The nickname if set, otherwise [givenName]. */
    val displayName: String get() = nickname ?: givenName
}
