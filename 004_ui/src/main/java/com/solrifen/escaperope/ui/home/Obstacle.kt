package com.solrifen.escaperope.ui.home

/**
 * 사용자에게 보여 줄 제목과 설명, 그리고 선택적인 조치 버튼([action], [onAction]).
 */
data class Obstacle(
    val title: String,
    val body: String,
    val action: String? = null,
    val quiet: Boolean = false,
    val onAction: () -> Unit = {},
)
