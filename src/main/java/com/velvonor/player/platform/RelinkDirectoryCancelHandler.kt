/*
 * When invoked, clears services.pendingTreeResult, and the cause is ignored.
 */
package com.velvonor.player.platform

internal class RelinkDirectoryCancelHandler(
    private val services: AndroidPlatformServices,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        services.pendingTreeResult = null
    }
}
