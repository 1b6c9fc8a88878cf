/*
 * Draws one storage entry of a lazy list, chosen by index, inside a surface with the glassLight
 * color and the theme's medium shape. The busy flag, controller, services and the two mutable
 * states are captured once and passed unchanged to every entry's content.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.ManagedAudioEntry
import com.velvonor.player.platform.MusicAssistantServices

internal class MusicStorageItemContent(
    private val items: List<ManagedAudioEntry>,
    private val busy: Boolean,
    private val feature: MusicFeatureController?,
    private val assistant: MusicAssistantServices?,
    private val pending: MutableState<ManagedAudioEntry?>?,
    private val report: MutableState<String?>?
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        Surface(
            color = ResonanceColors.glassLight,
            shape = MaterialTheme.shapes.medium
        ) {
            // items[index] throws when the index is outside the list, so the lazy list's item
            // count must match items.size.
            MusicStorageEntryContent(items[index], busy, feature, assistant, pending, report)
        }
    }
}
