/*
 * A completion handler that clears the pending replacement result whatever the cause.
 */
package com.velvonor.player.platform

internal class ClearReplacementResult(private val services: AndroidPlatformServices) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        services.replacementResult = null
    }
}
