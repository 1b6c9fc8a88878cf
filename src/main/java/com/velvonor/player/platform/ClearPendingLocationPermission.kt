/*
 * Completion handler that sets the services' pending location permission back to null, whatever
 * the throwable.
 */
package com.velvonor.player.platform

internal class ClearPendingLocationPermission(
    private val services: AndroidPlatformServices,
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        services.pendingLocationPermission = null
    }
}
