/*
 * Imports sources from the address held in a Compose state and reports through the controller's
 * message how many were imported.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

import com.velvonor.player.platform.MusicAssistantServices

// Top-level launched coroutine body.
suspend fun installSourceUrlAndReport(
    services: MusicAssistantServices,
    controller: MusicFeatureController,
    addressState: MutableState<String>
) {
    val addressText = addressState.value.trim()
    val items = services.installSourceUrl(addressText)
    controller.message = "已导入 ${items.size} 个歌源"
}
