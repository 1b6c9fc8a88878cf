package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.PlatformServices

internal suspend fun syncUiContext(
    persistence: PersistenceQueue,
    services: PlatformServices,
    player: MutableState<PlayerState>,
    destination: MutableState<LibraryDestination>,
) {
    // Lets queued persistence work finish first.
    persistence.run { }
    // State values are read only after the queue has drained. Nothing is sent when
    // musicAssistant is null.
    services.musicAssistant?.updateUiContext(
        player.value,
        destination.value,
    )
}
