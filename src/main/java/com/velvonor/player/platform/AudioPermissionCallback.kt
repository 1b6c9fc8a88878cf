/*
 * Hands a boolean permission result to a coroutine suspended on it.
 */
package com.velvonor.player.platform

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class AudioPermissionCallback(
    private val continuation: CancellableContinuation<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // An inactive continuation has already been resumed or cancelled, so the result is
        // dropped.
        if (continuation.isActive) continuation.resume(granted)
    }
}
