/*
 * Asks the feature controller to reload its translation, suspending until that call returns.
 */
package com.velvonor.player

import com.velvonor.player.ui.MusicFeatureController

suspend fun reloadTranslations(features: MusicFeatureController) {
    features.reloadTranslation()
}
