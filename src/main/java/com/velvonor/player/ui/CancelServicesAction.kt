/*
 * Turns a services object's cancel call into a no-argument callback.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

/**
 * The bound reference captures this services instance for every later call.
 */
internal fun cancelServicesAction(
  services: MusicAssistantServices,
): () -> Unit = services::cancel
