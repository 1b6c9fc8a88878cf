/*
 * Settings pages, each paired with its display title.
 */
package com.velvonor.player.ui

enum class SettingsSection(val title: String) {
    Overview("设置"),
    Appearance("外观与动态效果"),
    Playback("播放与音效"),
    Lyrics("歌词与翻译"),
    Ai("模型与 API"),
    Recommendations("每日推荐计划"),
    Speech("同步歌词生成"),
    Bilibili("B 站账号"),
    Folders("本地音乐与歌词目录"),
}
