/*
 * Wraps AndroidMusicAccess so every MusicLibraryAccess member is forwarded to it except delete,
 * which runs the supplied suspend function instead.
 */
package com.velvonor.player.features

import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.Track

private class RuntimeMusicLibraryAccess(
    access: AndroidMusicAccess,
    private val deleteTrack: suspend (Track) -> DeleteTrackReport,
) : MusicLibraryAccess by access {
    override suspend fun delete(track: Track): DeleteTrackReport = deleteTrack(track)
}
