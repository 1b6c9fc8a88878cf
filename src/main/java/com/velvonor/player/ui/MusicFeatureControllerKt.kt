/*
 * Exposes a MusicFeatureController to composables; it reads as null unless a provider supplies
 * one.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalMusicFeatures: ProvidableCompositionLocal<MusicFeatureController?> = staticCompositionLocalOf { null }
