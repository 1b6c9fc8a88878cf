/*
 * Listener that receives a single location update and resumes the waiting coroutine with it.
 */
package com.velvonor.player.platform

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

@SuppressLint("MissingPermission")
internal class SingleUpdateLocationListener(
    private val manager: LocationManager,
    private val continuation: CancellableContinuation<Location?>,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Unregisters itself first so that no further updates reach a continuation that is already
        // resuming.
        manager.removeUpdates(this)
        if (continuation.isActive) continuation.resume(location)
    }

    // Deprecated on API 29+.
    @Deprecated("Legacy Android callback")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    /**
     * Provider state changes are ignored, so only a location or a cancellation ends the request.
     */
    override fun onProviderEnabled(provider: String) = Unit

    override fun onProviderDisabled(provider: String) = Unit
}
