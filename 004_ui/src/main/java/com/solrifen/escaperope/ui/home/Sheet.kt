package com.solrifen.escaperope.ui.home

/** The sheet the user has open from the home screen. */
internal enum class Sheet { None, Settings, History, DevicePicker, Text }
