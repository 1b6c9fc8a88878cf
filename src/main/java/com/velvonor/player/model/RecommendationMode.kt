/*
 * Lists two recommendation modes, each carrying a fixed label string.
 */
package com.velvonor.player.model

enum class RecommendationMode(val label: String) {
    Source("歌源推荐 · 不调用模型"),
    Ai("AI 精选"),
}
