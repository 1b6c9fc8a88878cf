/*
 * Merges the playback, library, preference, appearance and lyrics contracts into one platform
 * interface, adding pickers, capability flags, recommendation hooks and close. Most added members
 * default to a minimal platform: pickers return nothing and flags are false.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.AiImage
import com.velvonor.player.model.MusicFeatureSettings

interface PlatformServices :
    PlaybackServices,
    LibraryServices,
    PreferenceServices,
    AppearanceServices,
    LyricsServices {
    suspend fun chooseAssistantImages(): List<AiImage> = emptyList()
    suspend fun chooseCoverImage(): String? = null
    suspend fun chooseMusicSourceFile(): String? = null
    /**
     * A null value by default means there is no assistant, so callers must null-check it.
     */
    val musicAssistant: MusicAssistantServices? get() = null
    suspend fun automaticRecommendationAllowed(unmeteredOnly: Boolean): Boolean = true
    suspend fun configureBackgroundRecommendations(settings: MusicFeatureSettings) = Unit
    suspend fun setTrackFavorite(trackId: String, favorite: Boolean)
    val supportsWebLogin: Boolean get() = false
    val supportsKeyboardShortcuts: Boolean get() = false
    val supportsKgg: Boolean get() = false
    /**
     * By default, this prints raw epoch milliseconds as digits; for example, 1000 becomes "1000".
     */
    fun formatDateTime(epochMillis: Long): String = epochMillis.toString()
    fun close()
}
