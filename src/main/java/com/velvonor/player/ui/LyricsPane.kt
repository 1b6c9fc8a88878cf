/*
 * Draws the lyrics inside the full player, plus the dialog shown when floating lyrics need the
 * overlay permission. LyricsPane first settles which lines to show: generated lyrics, otherwise
 * the Ready lyrics, and then a translation of that choice whenever translatedLyrics returns one.
 * With no lines, it falls back to the unavailable or loading states of LyricsUiState. The controls
 * and status line exist only when LocalMusicFeatures supplies a controller.
 * OverlayPermissionPrompt is driven entirely by a flag on that controller.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.design.immersivePlayerColors
import com.velvonor.player.design.lyricFocus
import com.velvonor.player.model.LyricDisplay
import com.velvonor.player.model.LyricTimeline
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track

/**
 * The full player's lyrics: translate and generate controls, then the lines as the lyric display
 * setting says. Synced lines follow the position (with the lyrics' offset, as the floating window
 * does); tapping a line seeks there. Generated lyrics stand in for the loaded ones once done.
 */
@Composable
internal fun LyricsPane(
    track: Track,
    state: PlayerState,
    lyricsState: LyricsUiState,
    onLyricsSearch: (Track) -> Unit,
    onLyricsLine: (Long?, String?) -> Unit,
) = Column(Modifier.fillMaxSize()) {
    val colors = immersivePlayerColors
    val music = LocalMusicFeatures.current
    // Only a Ready state yields loaded lyrics. If translatedLyrics returns null for the shown
    // lyrics, the untranslated lines are used as they are.
    val ready = (lyricsState as? LyricsUiState.Ready)?.lyrics
    val shown = music?.generatedLyrics ?: ready
    val lyrics = shown?.let { music?.translatedLyrics(it) ?: it }
    if (music != null) {
        FlowRow {
            // Translation is offered only for loaded lyrics when nothing has been generated. If a
            // translation already exists, the button forces a new one and shows the retranslate
            // label. It is disabled while a translation is running.
            if (ready != null && music.generatedLyrics == null) {
                val again = music.translatedLyrics(ready) != null
                TextButton(onClick = { music.translate(force = again) }, enabled = !music.translating, content = if (again) retranslateLabel else { { Text("翻译") } })
            }
            TextButton(onClick = { onLyricsSearch(track) }, content = findLyricsText)
            TextButton(onClick = { music.showGenerateLyrics = true }) { generateSyncedLyricsText() }
            TextButton(onClick = GenerateTextLyricsAction(music), content = aiLyricsText)
        }
        // Work in progress outranks errors, and translating outranks generating. Otherwise the
        // first non-blank of the two error messages is shown; when both are blank, no status line
        // appears.
        val status = when {
            music.translating -> "正在翻译…"
            music.generatingLyrics || music.generatingTextLyrics -> "正在生成歌词…"
            else -> listOf(music.translationError, music.textLyricsError).firstOrNull(String::isNotBlank)
        }
        status?.let { Text(it, color = colors.muted, style = MaterialTheme.typography.bodySmall) }
        // Confirming closes the dialog before starting generation. Dismissing or cancelling only
        // clears the flag.
        if (music.showGenerateLyrics) {
            FrostedAlertDialog(
                onDismissRequest = { music.showGenerateLyrics = false },
                confirmButton = { TextButton(onClick = { music.showGenerateLyrics = false; music.generateLyrics() }, content = startGenerateLabel) },
                dismissButton = { TextButton(onClick = { music.showGenerateLyrics = false }, content = cancelGenerateLabel) },
                title = generateSyncedLyricsText,
                text = syncLyricsHint,
            )
        }
    }
    if (lyrics != null) {
        // Without a music controller, the display setting falls back to showing the original
        // lines.
        val display = music?.settings?.lyricDisplay ?: LyricDisplay.Original
        // The timeline is rebuilt only when the lines list changes, not on every position update.
        val timeline = remember(lyrics.lines) { LyricTimeline(lyrics.lines) }
        // The lyrics' offset is added to the position before the lookup. At 10,000 ms with an
        // offset of 500, the line active at 10,500 ms is chosen. A missing position counts as 0.
        // Unsynchronized lyrics use -1, so no line is highlighted.
        val active = if (lyrics.synchronized) timeline.activeIndex((state.positionMs ?: 0L) + lyrics.offsetMs) else -1
        val listState = rememberLyricListState(track.id, lyrics.lines, active)
        FollowLyric(listState, active, lyrics.synchronized, LocalReducedMotion.current, lyrics.lines)
        LazyColumn(Modifier.fillMaxSize().testTag("lyrics-pane"), state = listState) {
            itemsIndexed(lyrics.lines) { index, line ->
                val translation = line.translation?.takeIf(String::isNotBlank)
                Column(
                    Modifier.fillMaxWidth().semantics { selected = index == active }.lyricFocus(index == active)
                        .clickable { onLyricsLine(line.timestampMs, line.text) }.padding(horizontal = 8.dp, vertical = 6.dp),
                ) {
                    // In translation mode, a line without a translation falls back to its original
                    // text. Bilingual mode adds the translation beneath the original.
                    Text(
                        if (display == LyricDisplay.Translation) translation ?: line.text else line.text,
                        color = if (index == active) colors.textPrimary else colors.muted, style = MaterialTheme.typography.titleMedium,
                    )
                    if (display == LyricDisplay.Bilingual && translation != null) Text(translation, color = colors.muted, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    } else if (lyricsState is LyricsUiState.Unavailable) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(lyricsState.message, color = colors.muted)
            // Retry reuses the lyrics search callback and is offered only when the state marks the
            // failure as retryable.
            if (lyricsState.retryable) TextButton(onClick = { onLyricsSearch(track) }) { Text("重试") }
        }
    } else {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // This branch covers Loading and any other state that has no lyrics to show; only
            // Loading gets the searching message.
            Text(if (lyricsState == LyricsUiState.Loading) "正在查找歌词…" else "暂无歌词", color = colors.muted)
        }
    }
}

/** Floating lyrics asked for without the overlay permission: the hint, and a way to the system's setting. */
@Composable
internal fun OverlayPermissionPrompt(music: MusicFeatureController) {
    // Nothing is composed while the flag is off. Confirming clears the flag and then asks the
    // services for the overlay permission, in that order.
    if (!music.showOverlayPermissionPrompt) return
    FrostedAlertDialog(
        onDismissRequest = { music.showOverlayPermissionPrompt = false },
        confirmButton = {
            TextButton(onClick = { music.showOverlayPermissionPrompt = false; music.services.requestOverlayPermission() }, content = goToSettingsLabel)
        },
        dismissButton = { TextButton(onClick = { music.showOverlayPermissionPrompt = false }, content = cancelDialogLabel) },
        text = overlayPermissionHint,
    )
}
