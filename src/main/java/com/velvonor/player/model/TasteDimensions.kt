/*
 * Holds the six integer radar scores, and balanced is the fixed profile returned when the track
 * list is empty.
 */
package com.velvonor.player.model

/**
 * 用户听歌品味六维雷达评分
 */
data class TasteDimensions(
    val popVibrancy: Int,        // 流行活力
    val retroNostalgia: Int,     // 怀旧溯源
    val indieExploration: Int,   // 小众探路
    val emotionalResonance: Int, // 情感深度
    val rhythmicEnergy: Int,     // 节奏律动
    val genreDiversity: Int      // 风格多样
) {
    companion object {
        /**
         * These values bypass the engine's clamping and are never computed from tracks.
         */
        val balanced = TasteDimensions(
            popVibrancy = 60,
            retroNostalgia = 50,
            indieExploration = 55,
            emotionalResonance = 65,
            rhythmicEnergy = 58,
            genreDiversity = 60
        )
    }
}
