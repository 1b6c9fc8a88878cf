package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

// Top-level launched coroutine body; does nothing when no file is chosen.
suspend fun chooseAndInstallSource(controller: MusicFeatureController, services: MusicAssistantServices) {
    // Null means no file was chosen; returns before installing or reporting anything.
    val file = controller.services.chooseMusicSourceFile() ?: return
    val source = services.installSource(file)
    controller.message = "已导入 ${source.name}"
}
