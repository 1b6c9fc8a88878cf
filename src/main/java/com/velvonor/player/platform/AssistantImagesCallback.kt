/*
 * Resumes the waiting coroutine with the picked image URIs, but only while it is still active, so
 * late or repeated results are ignored.
 */
package com.velvonor.player.platform

import android.net.Uri
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class AssistantImagesCallback(
    private val continuation: CancellableContinuation<List<Uri>>,
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) {
        if (continuation.isActive) continuation.resume(uris)
    }
}
