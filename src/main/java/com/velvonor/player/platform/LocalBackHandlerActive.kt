package com.velvonor.player.platform

import androidx.compose.runtime.compositionLocalOf

/** False inside a page the shell keeps composed but does not show, so its back handlers stay idle. */
val LocalBackHandlerActive = compositionLocalOf { true }
