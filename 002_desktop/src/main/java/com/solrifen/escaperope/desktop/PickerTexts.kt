package com.solrifen.escaperope.desktop

/** The picker labels. */
class PickerTexts(val files: String, val photos: String, val photoType: String, val folder: String)
