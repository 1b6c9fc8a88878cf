/*
 * Resumes a suspended coroutine with the boolean delete confirmation, but only while that
 * coroutine is still waiting.
 */
package com.velvonor.player.platform

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class DeleteConfirmationCallback(
    private val continuation: CancellableContinuation<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        if (continuation.isActive) continuation.resume(confirmed)
    }
}
