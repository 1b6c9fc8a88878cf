/*
 * Restores the built-in sources, then reports through the controller message how many were
 * restored and loaded.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

// Top-level launched coroutine body.
suspend fun restoreBuiltinSourcesAndReport(services: MusicAssistantServices, controller: MusicFeatureController) {
    val sources = services.restoreBuiltinSources()
    controller.message = "已恢复并载入 ${sources.size} 个内置歌源"
}
