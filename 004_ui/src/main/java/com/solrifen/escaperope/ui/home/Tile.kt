package com.solrifen.escaperope.ui.home

/** The home screen's action tiles: files, photos, clipboard, or text. */
enum class Tile { Files, Photos, Clipboard, Text }
