/*
 * Lists the completion conditions a TutorialStep can name; a step whose completion is null has
 * none attached.
 */
package com.velvonor.player.tutorial

enum class TutorialCompletion {
    MusicAvailable,
    TrackSelected,
    PlayerOpened,
    LyricsViewed,
    QueueViewed,
    TrackFavorite,
    PlaylistCreated,
    TrackAdded,
    CookieAvailable,
    VideoFormOpened,
    AiConfigured,
    ChatSent,
    RecommendationsEnabled,
    DailyOpened,
    FloatingEnabled
}
