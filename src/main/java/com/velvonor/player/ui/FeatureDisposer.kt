/*
 * Adapts a feature controller to Compose disposal, so disposal stops its preview.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.DisposableEffectResult

class FeatureDisposer(private val feature: MusicFeatureController) : DisposableEffectResult {
    override fun dispose() = feature.stopPreview()
}
