/*
 * Permission callback that resumes a suspended coroutine with the grant result.
 */
package com.velvonor.player.platform

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class LocationPermissionResumer(
    private val continuation: CancellableContinuation<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // The isActive check ignores results that arrive after cancellation or completion.
        if (continuation.isActive) continuation.resume(granted)
    }
}
