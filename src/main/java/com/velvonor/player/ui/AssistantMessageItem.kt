/*
 * Renders one chat message as a row in a lazy list. It picks the message by its position in the
 * list and, for assistant replies, resolves the message text against the track map. It then lays
 * out the bubble, an optional research-steps block, a track attachment and a model credit.
 * Research steps appear only when this message is the same object as the last message in the
 * shared assistant state.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.AssistantMessage
import com.velvonor.player.model.AssistantMusicContent
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.MusicTaskEntry
import com.velvonor.player.model.Track
import com.velvonor.player.model.resolveAssistantMusic

/**
 * Holds everything a single row needs. invoke is called for each row with that row's position in
 * items, so the index must be within the list's bounds.
 */
internal class AssistantMessageItem(
    private val items: List<IndexedValue<AssistantMessage>>,
    private val byId: Map<String, Track>,
    private val researchSteps: List<MusicTaskEntry>,
    private val feature: MusicFeatureController,
    private val activeModelName: String,
    private val state: State<MusicAssistantState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index].value
        val isUser = message.role == "user"
        // This is recomputed only when the text, the track map or the role changes. User text is
        // never resolved, so user messages always carry an empty track list.
        val content = remember(message.content, byId, isUser) {
            if (isUser) {
                AssistantMusicContent(message.content, emptyList())
            } else {
                resolveAssistantMusic(message.content, byId)
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
        ) {
            // Research steps are shown above the latest assistant reply only.
            if (
                !isUser &&
                message === state.value.messages.lastOrNull() &&
                researchSteps.isNotEmpty()
            ) {
                AssistantResearchSteps(
                    researchSteps,
                    state.value.task.running,
                )
            }
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = if (isUser) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
            ) {
                // Builds the content renderer and calls it immediately, inside this composition.
                AssistantMessageContent(isUser, content)()
            }
            // Only assistant replies can pass this check, because user content is built with no
            // tracks.
            if (content.tracks.isNotEmpty()) {
                val tracks = content.tracks
                // The play handler is remembered per feature and content, so it is not rebuilt on
                // every recomposition.
                val onPlay = remember(feature, content) { RecommendationPlayer(feature, content) }
                AssistantMusicAttachment(tracks, { onPlay(it) }, feature.onAppendQueue)
            }
            if (!isUser) {
                // Messages carry no model name, so the reply is credited to the active model.
                Text(
                    text = "回复自 $activeModelName",
                    modifier = Modifier.padding(top = 6.dp),
                    color = ResonanceColors.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
