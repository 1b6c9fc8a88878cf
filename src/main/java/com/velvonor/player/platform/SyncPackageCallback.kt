/*
 * Resumes a waiting coroutine with the nullable URI passed to this callback, but only while the
 * coroutine is still active.
 */
package com.velvonor.player.platform

import android.net.Uri
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SyncPackageCallback(
    private val continuation: CancellableContinuation<Uri?>,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        if (continuation.isActive) continuation.resume(uri)
    }
}
