/*
 * Callable action that forwards each invocation to the platform service's import cancellation.
 */
package com.velvonor.player

import com.velvonor.player.platform.PlatformServices

internal class CancelImportAction(private val services: PlatformServices) : () -> Unit {
  override fun invoke() = services.cancelImport()
}
