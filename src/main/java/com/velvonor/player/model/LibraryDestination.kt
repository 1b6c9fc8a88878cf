/*
 * Enumerates eighteen library destinations as plain constants with no data; their declaration
 * order sets each constant's ordinal.
 */
package com.velvonor.player.model

enum class LibraryDestination {
    Library,
    Discover,
    Playing,
    Profile,
    Import,
    PlaylistArchive,
    Assistant,
    Tasks,
    Sources,
    Storage,
    Recommendations,
    RecommendationHistory,
    SmartManager,
    TasteRadar,
    AudioHelp,
    About,
    Tutorial,
    Settings
}
