/*
 * Resumes a waiting coroutine with the MediaController from services.controllerFuture, or with the
 * exception that get() throws.
 */
package com.velvonor.player.platform

import androidx.media3.session.MediaController
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ControllerFutureRunnable(
    private val continuation: CancellableContinuation<MediaController?>,
    private val services: AndroidPlatformServices,
) : Runnable {
    override fun run() {
        // If the caller was cancelled, it returns here and get() is never called.
        if (!continuation.isActive) return
        try {
            // get() blocks the running thread until the future completes.
            continuation.resume(services.controllerFuture.get())
        } catch (e: Exception) {
            continuation.resumeWithException(e)
        }
    }
}
