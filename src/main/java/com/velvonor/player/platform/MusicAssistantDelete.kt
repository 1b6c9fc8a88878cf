/*
 * Stops playback of the track by its id, then deletes the local track and returns that deletion's
 * report.
 */
package com.velvonor.player.platform

import com.velvonor.player.PlaybackService
import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.Track

internal suspend fun AndroidPlatformServices.deleteTrackForAssistant(track: Track): DeleteTrackReport {
    PlaybackService.stopTrack(track.id)
    return deleteLocalTrack(track)
}
