/*
 * Cancellation handler that unregisters a single-update location listener from its
 * LocationManager, whatever the cause, so no update arrives for an abandoned request.
 */
package com.velvonor.player.platform

import android.annotation.SuppressLint
import android.location.LocationManager

@SuppressLint("MissingPermission")
internal class RemoveLocationListenerOnCancel(
    private val manager: LocationManager,
    private val listener: SingleUpdateLocationListener,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        manager.removeUpdates(listener)
    }
}
