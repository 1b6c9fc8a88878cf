/*
 * When invoked, clears services.assistantImageResult, whatever the cause.
 */
package com.velvonor.player.platform

internal class AssistantImagesCancelHandler(
    private val services: AndroidPlatformServices,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        services.assistantImageResult = null
    }
}
