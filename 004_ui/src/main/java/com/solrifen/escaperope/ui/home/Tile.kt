package com.solrifen.escaperope.ui.home

/** The home screen's action tiles: files, photos, clipboard, or text. */
internal enum class Tile { Files, Photos, Clipboard, Text }
