/*
 * Stores a picked cover image, and a null pick leaves the cover unchanged.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

internal suspend fun chooseCoverForVideo(music: MusicFeatureController, cover: MutableState<String>) {
    music.services.chooseCoverImage()?.let { cover.value = it }
}
