/*
 * Resumes a waiting coroutine with the tree URI passed in, which may be null, but only while the
 * coroutine is still active.
 */
package com.velvonor.player.platform

import android.net.Uri
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class MusicTreeUriCallback(
    private val continuation: CancellableContinuation<Uri?>,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        if (continuation.isActive) continuation.resume(uri)
    }
}
