/*
 * Runs the controller's reload and returns any thrown exception as a failed Result instead of
 * throwing it.
 */
package com.velvonor.player.ui

internal class LaunchReload(
    private val controller: MusicFeatureController,
) {
    suspend fun run(): Result<Unit> = runCatching {
        controller.onReload()
    }
}
