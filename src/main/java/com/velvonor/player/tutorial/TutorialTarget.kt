/*
 * Lists the interface elements a TutorialStep can point at; every step names exactly one through
 * its non-null target field.
 */
package com.velvonor.player.tutorial

enum class TutorialTarget {
    LocalImport,
    TrackList,
    MiniPlayer,
    PlayerLyrics,
    PlayerQueue,
    PlayerFavorite,
    CreatePlaylist,
    TrackMenu,
    BiliLogin,
    VideoImport,
    AiConfig,
    AiTest,
    AssistantSend,
    Screenshot,
    RecommendationSettings,
    DailyCard,
    TranslationSettings,
    SpeechSettings,
    FloatingLyrics,
    ExportArchive,
    ImportArchive,
    Tasks
}
