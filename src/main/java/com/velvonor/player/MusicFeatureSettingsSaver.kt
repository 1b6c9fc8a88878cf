/*
 * Exposes the controller's save method as a plain settings callback.
 */
package com.velvonor.player

import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.ui.MusicFeatureController

internal fun saveFeatureSettings(feature: MusicFeatureController): (MusicFeatureSettings) -> Unit =
    feature::save
