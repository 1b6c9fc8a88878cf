/*
 * Looks up the track for a lazy-list index, wraps it in a medium-shaped surface and passes every
 * state holder through unchanged to RecommendationsRowContent. The state holders are
 * star-projected, so this layer only forwards them and never reads or writes them.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices

// One recommended track row, drawn on a glass surface
@Composable
fun LazyItemScope.RecommendationsItemContent(
    items: List<Track>,
    index: Int,
    feature: MusicFeatureController,
    assistant: MusicAssistantServices,
    busy: Boolean,
    tracks: List<Track>,
    selecting: MutableState<*>,
    selected: MutableState<*>,
    state: State<*>,
    commentDraft: MutableState<*>,
    commenting: MutableState<*>,
    saving: MutableState<*>,
    choosePlaylist: MutableState<*>,
    info: MutableState<*>,
) {
// items[index] throws if the index is outside the list, so index must come from the same list the
// lazy list was sized with.
val track = items[index]
Surface(
    shape = MaterialTheme.shapes.medium,
    color = ResonanceColors.glassLight,
) {
    RecommendationsRowContent(track = track, feature = feature, assistant = assistant, busy = busy, tracks = tracks, selecting = selecting, selected = selected, state = state, commentDraft = commentDraft, commenting = commenting, saving = saving, choosePlaylist = choosePlaylist, info = info,
    )
}
}
