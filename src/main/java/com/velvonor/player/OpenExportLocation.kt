/*
 * Exposes the platform service's openExportLocation as a suspend function object through
 * delegation.
 */
package com.velvonor.player

import com.velvonor.player.platform.PlatformServices

internal class OpenExportLocation(
  private val receiver: PlatformServices
) : suspend (String) -> Boolean by receiver::openExportLocation
