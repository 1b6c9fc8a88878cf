/*
 * Asks the assistant services to choose images, then replaces the shared state list, so
 * composables that read it recompose.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

import com.velvonor.player.model.AiImage

internal class ChooseAssistantImages(
    private val feature: MusicFeatureController,
    private val images: MutableState<List<AiImage>>,
) {
    suspend operator fun invoke() {
        images.value = feature.services.chooseAssistantImages()
    }
}
