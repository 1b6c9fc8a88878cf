/*
 * Resumes a suspended coroutine with the boolean delete confirmation, ignoring any call after it
 * was cancelled or resumed.
 */
package com.velvonor.player.platform

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class LegacyDeleteConfirmationCallback(
    private val continuation: CancellableContinuation<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        if (continuation.isActive) continuation.resume(confirmed)
    }
}
