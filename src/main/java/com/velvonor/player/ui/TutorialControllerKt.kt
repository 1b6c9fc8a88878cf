@file:JvmName("TutorialControllerKt")

package com.velvonor.player.ui

import androidx.compose.runtime.staticCompositionLocalOf

/** Provides the tutorial controller to the composition; null when none is installed. */
val LocalTutorial = staticCompositionLocalOf<TutorialController?> { null }
