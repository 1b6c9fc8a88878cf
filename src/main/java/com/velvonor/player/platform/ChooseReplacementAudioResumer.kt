/*
 * A callback that hands a picked Uri, or null, to a waiting coroutine.
 */
package com.velvonor.player.platform

import android.net.Uri

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class ChooseReplacementAudioResumer(
    private val continuation: CancellableContinuation<Uri?>,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        // isActive is false once the continuation is cancelled or resumed, so a late or second
        // call is dropped.
        if (continuation.isActive) continuation.resume(uri)
    }
}
