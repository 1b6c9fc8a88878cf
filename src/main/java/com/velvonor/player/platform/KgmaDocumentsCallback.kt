/*
 * Resumes a waiting coroutine with the list of document URIs given to this callback, but only
 * while it is still active.
 */
package com.velvonor.player.platform

import android.net.Uri
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class KgmaDocumentsCallback(
    private val continuation: CancellableContinuation<List<Uri>>,
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) {
        if (continuation.isActive) continuation.resume(uris)
    }
}
