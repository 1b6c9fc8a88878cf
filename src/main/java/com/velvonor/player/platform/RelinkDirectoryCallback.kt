/*
 * Resumes the waiting coroutine with the picked directory URI, which may be null, only while it is
 * still active.
 */
package com.velvonor.player.platform

import android.net.Uri
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class RelinkDirectoryCallback(
    private val continuation: CancellableContinuation<Uri?>,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        if (continuation.isActive) continuation.resume(uri)
    }
}
