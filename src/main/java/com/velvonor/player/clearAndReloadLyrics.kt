/*
 * Cancels text lyrics, clears the generated lyrics, then asks the controller to reload them, in
 * that order.
 */
package com.velvonor.player

import com.velvonor.player.ui.MusicFeatureController

suspend fun clearAndReloadLyrics(features: MusicFeatureController) {
    features.cancelTextLyrics()
    features.generatedLyrics = null
    features.reloadGeneratedLyrics()
}
