package com.velvonor.player

import android.os.Bundle
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands

object AudioSessionCommands {
    const val GAIN = "SET_AUDIO_GAIN"
    const val VOLUME = "SET_MASTER_VOLUME"
    const val SLEEP_TIMER = "SET_SLEEP_TIMER"
    const val PRESET = "SET_AUDIO_PRESET"

    /**
     * Extras are always empty, so the action string alone distinguishes commands.
     */
    fun command(action: String) = SessionCommand(action, Bundle.EMPTY)

    /**
     * Extends Media3's default session commands with the custom actions, so connected
     * controllers may send them; unlisted actions stay excluded.
     */
    fun available(): SessionCommands =
        MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
            .add(command(GAIN))
            .add(command(VOLUME))
            .add(command(SLEEP_TIMER))
            .add(command(PRESET))
            .build()
}
