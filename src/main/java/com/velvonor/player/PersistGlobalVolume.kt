/*
 * Saves the given global volume through the platform services as passed.
 */
package com.velvonor.player

import com.velvonor.player.platform.PlatformServices

internal suspend fun persistGlobalVolume(services: PlatformServices, vol: Float) {
    services.saveGlobalVolume(vol)
}
