/*
 * Builds a callback that asks the platform services to cancel an import.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.PlatformServices

internal fun cancelImportAction(services: PlatformServices): () -> Unit = {
    services.cancelImport()
}
