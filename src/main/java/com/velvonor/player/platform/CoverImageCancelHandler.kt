/*
 * When invoked, clears services.coverImageResult, whatever the cause.
 */
package com.velvonor.player.platform

internal class CoverImageCancelHandler(
    private val services: AndroidPlatformServices,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        services.coverImageResult = null
    }
}
