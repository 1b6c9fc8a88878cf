/*
 * Fixed set of audio effect presets, each carrying a string id plus a display name and subtitle
 * for showing to the user. fromId turns an id string back into a preset and never fails.
 */
package com.velvonor.player.model

/**
 * fromId matches against id, so changing an id makes strings that used the old value resolve to
 * Off.
 */
enum class AudioEffectPreset(val id: String, val displayName: String, val subtitle: String) {
    Off(
        id = "off",
        displayName = "默认原声",
        subtitle = "纯净未调校高保真直通"
    ),
    Vocal(
        id = "vocal",
        displayName = "纯净人声",
        subtitle = "中频温润凸显，人声细节丰富"
    ),
    BassBoost(
        id = "bass_boost",
        displayName = "澎湃低音",
        subtitle = "低频下潜有力，节奏鼓点浑厚"
    ),
    Pop(
        id = "pop",
        displayName = "现场流行",
        subtitle = "均衡微提升，空间明快轻盈"
    ),
    Rock(
        id = "rock",
        displayName = "震撼摇滚",
        subtitle = "动态两端提升，吉他鼓点鲜明"
    ),
    Surround(
        id = "surround",
        displayName = "3D 环绕",
        subtitle = "立体声场扩宽，沉浸空间体验"
    ),
    Karaoke(
        id = "karaoke",
        displayName = "伴奏消音",
        subtitle = "中置人声消除与低频保护"
    );

    companion object {
        /**
         * The match ignores case, so "BASS_BOOST" gives BassBoost; null or an unknown id gives
         * Off.
         */
        fun fromId(id: String?): AudioEffectPreset = entries.firstOrNull {
            it.id.equals(id, ignoreCase = true)
        } ?: Off
    }
}
