/*
 * Suspends until one location fix arrives from a chosen provider, and unregisters the listener if
 * the coroutine is cancelled.
 */
package com.velvonor.player.platform

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationManager
import android.os.Looper

import kotlinx.coroutines.suspendCancellableCoroutine

@SuppressLint("MissingPermission")
internal suspend fun requestSingleLocation(providers: List<String>, manager: LocationManager): Location? {
    // Prefers the network provider, otherwise the first one listed; an empty list returns null
    // without suspending.
    val provider = providers.firstOrNull { it == LocationManager.NETWORK_PROVIDER }
        ?: providers.firstOrNull()
        ?: return null
    return suspendCancellableCoroutine { continuation ->
        val listener = SingleUpdateLocationListener(manager, continuation)
        // Registered before the request, so a cancellation at any later point removes the
        // listener.
        continuation.invokeOnCancellation(RemoveLocationListenerOnCancel(manager, listener))
        @Suppress("DEPRECATION")
        manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
    }
}
