package com.velvonor.player.features

import android.content.Context
import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.Track

fun AndroidMusicAccess.Companion.runtime(
    context: Context,
    deleteTrack: (suspend (Track) -> DeleteTrackReport)? = null,
): JvmMusicAssistant {
    val applicationContext = context.applicationContext.also(AndroidCredentialVault::attach)
    val access = AndroidMusicAccess(applicationContext)
    // Only delete is replaced; every other call goes through delegation to access.
    val operations = deleteTrack?.let { handler ->
        object : MusicLibraryAccess by access {
            override suspend fun delete(track: Track): DeleteTrackReport = handler(track)
        }
    } ?: access
    return JvmMusicAssistant(
        storage = MusicJsonStore(applicationContext.filesDir.toPath().resolve("music-assistant")),
        musicDirectory = access.musicDirectory,
        library = operations,
        credentialLookup = AndroidCredentialVault::read,
        credentialStore = AndroidCredentialVault::save,
        screenshotOcr = androidScreenshotOcr(applicationContext),
        androidRuntime = true,
    )
}
