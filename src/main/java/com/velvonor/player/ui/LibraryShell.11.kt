package com.velvonor.player.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.ThemeMode
import com.velvonor.player.model.Track
import com.velvonor.player.platform.LocalBackHandlerActive
import kotlinx.coroutines.CoroutineScope

/**
 * Returns the share card currently held, or null when none is set.
 */
private fun destinationContentLambda10(state: MutableState<ShareCardContent?>): ShareCardContent? = state.value

/**
 * Returns the track list currently held in `state`. Reading `.value` during composition makes the
 * caller recompose when the list is replaced.
 */
private fun destinationContentLambda13(state: MutableState<List<Track>>): List<Track> = state.value

// Renders one destination inside the saveable state holder; the back handler is only
// active for the destination that matches the currently shown one.
@Composable
private fun destinationContentLambda15_3(
    holder: SaveableStateHolder,
    destination: LibraryDestination,
    flag: Boolean,
    callback: (Any?) -> Unit,
    items: List<Any?>,
    scope: CoroutineScope,
    controller: MusicFeatureController,
    items1: List<Any?>,
    state: PlayerState,
    callback1: (Any?, Any?) -> Unit,
    callback2: () -> Unit,
    callback3: (Any?) -> Unit,
    text: String,
    detail: LibraryDetail,
    callback4: () -> Unit,
    items2: List<Any?>,
    callback5: (Any?) -> Unit,
    callback6: (Any?, Any?, Any?) -> Unit,
    callback7: (Any?, Any?) -> Unit,
    callback8: (Any?) -> Unit,
    callback9: (Any?) -> Unit,
    callback10: (Any?) -> Unit,
    callback11: () -> Unit,
    callback12: (Any?) -> Unit,
    callback13: () -> Unit,
    flag1: Boolean,
    callback14: (Any?) -> Unit,
    callback15: (Any?) -> Unit,
    callback16: (Any?, Any?) -> Unit,
    text1: String,
    flag2: Boolean,
    callback17: (Any?) -> Unit,
    callback18: () -> Unit,
    callback19: () -> Unit,
    text2: String,
    mode: ThemeMode,
    callback20: (Any?) -> Unit,
    config: DeepSeekConfig,
    callback21: (Any?) -> Unit,
    callback22: (Any?, Any?) -> Unit,
    text3: String,
    callback23: (Any?) -> Unit,
    state1: MutableState<ShareCardContent>,
    state2: MutableState<List<Track>>,
    activeDestination: LibraryDestination,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Saved state is keyed by the destination's name, so leaving a destination and coming back
        // restores its rememberSaveable values. Two destinations with the same name would share
        // one saved-state slot.
        holder.SaveableStateProvider(activeDestination.name) {
            // The flag compares the `destination` parameter against `activeDestination`. When they
            // differ, the content below still composes, but with back handling marked inactive.
            CompositionLocalProvider(LocalBackHandlerActive provides (activeDestination == destination)) {
                // Which content is shown depends only on `activeDestination`. `destination`
                // affects only the back-handler flag above, and `holder` only the key.
                destinationContentLambda15_3_0_0_0(
                    activeDestination,
                    flag,
                    callback,
                    items,
                    scope,
                    controller,
                    items1,
                    state,
                    callback1,
                    callback2,
                    callback3,
                    text,
                    detail,
                    callback4,
                    items2,
                    callback5,
                    callback6,
                    callback7,
                    callback8,
                    callback9,
                    callback10,
                    callback11,
                    callback12,
                    callback13,
                    flag1,
                    callback14,
                    callback15,
                    callback16,
                    text1,
                    flag2,
                    callback17,
                    callback18,
                    callback19,
                    text2,
                    mode,
                    callback20,
                    config,
                    callback21,
                    callback22,
                    text3,
                    callback23,
                    state1,
                    state2,
                )
            }
        }
    }
}
