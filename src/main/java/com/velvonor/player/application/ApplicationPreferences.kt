/*
 * Saves the theme, selected playlist and lyrics folder choices. Each save goes to the persistence
 * queue's submitLatest under a fixed key for that setting.
 */
package com.velvonor.player.application

import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.ThemeMode
import com.velvonor.player.platform.LibraryServices
import com.velvonor.player.platform.PreferenceServices

class ApplicationPreferences(
    private val queue: PersistenceQueue,
    private val preferences: PreferenceServices,
    private val library: LibraryServices,
) {
    fun theme(value: ThemeMode) {
        queue.submitLatest("app.theme") { preferences.saveThemeMode(value) }
    }

    fun selectedPlaylist(id: String?) {
        queue.submitLatest("library.selected") {
            library.saveLastSelectedPlaylistId(id)
        }
    }

    fun lyricsFolder(path: String?) {
        queue.submitLatest("lyrics.folder") {
            // A null path is saved as an empty string.
            preferences.saveCustomLyricsFolder(path.orEmpty())
        }
    }
}
