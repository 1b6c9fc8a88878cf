/*
 * Shows a local, offline song search driven by a one-sentence intent: a blank query shows a hint
 * screen, and any other query is parsed into scenes, moods, genres and an optional BPM range.
 * Tracks are matched against that intent together with per-track BPMs from the assistant's state.
 * Those BPMs are withheld until a LaunchedEffect has finished refreshing the audio-feature cache
 * for the current track list. Recognised intent parts appear as pill tags. A BPM range adds an
 * analysis notice, a progress row and a button that starts beat analysis, followed by either an
 * empty-state message or a clickable result list.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.SemanticSearchIntentParser
import com.velvonor.player.model.SourceSong
import com.velvonor.player.model.Track
import com.velvonor.player.model.matchLocalSemanticTracks

import kotlinx.coroutines.CancellationException

/**
 * The entry point for this screen; selecting a result calls onTrackSelected with that result's
 * track, and controller, assistant and their state are all optional.
 */
@Composable
fun SemanticSongSearch(
    query: String,
    libraryTracks: List<Track>,
    onTrackSelected: (Track) -> Unit,
    onSourceSelected: ((SourceSong) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // A blank or whitespace-only query stops here, so no parsing, cache refresh or matching runs
    // until the user types something.
    if (query.isBlank()) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = Icons.Default.AutoAwesome,
                    contentDescription = null,
                    tint = ResonanceColors.primary,
                    modifier = Modifier.size(44.dp),
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "输入一句话意图找歌",
                    color = ResonanceColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "例如：“适合下雨天听的安静民谣”、“夜晚散步的轻音乐”",
                    color = ResonanceColors.dim,
                    fontSize = 13.sp,
                )
            }
        }
        return
    }

    // The query is parsed only when the query text changes, not on every recomposition.
    val intent = remember(query) { SemanticSearchIntentParser.parse(query) }

    // 1. 获取后台分析状态
    val controller = LocalMusicFeatures.current
    // The result is null when there is no controller, assistant or state, and audioBpms then falls
    // back to an empty map.
    val assistantState = controller?.assistant?.state?.collectAsState()?.value
    val audioBpms = assistantState?.audioBpms.orEmpty()

    // The flag is keyed on libraryTracks, so a new list resets it to false until the refresh for
    // that list finishes.
    val cacheReady = remember(libraryTracks) { mutableStateOf(false) }

    // The effect restarts whenever the track list or the assistant instance changes, which cancels
    // any refresh still running for the old key.
    LaunchedEffect(libraryTracks, controller?.assistant) {
        try {
            controller?.assistant?.refreshAudioFeatures(libraryTracks)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the effect can actually stop; catching it with the
            // general Exception branch would hide it.
            throw cancelled
        } catch (error: Exception) {
            // On failure the error text is stored in controller.message, and matching still goes
            // ahead with whatever BPMs the state holds.
            controller?.message = "节拍缓存读取失败：${error.message}"
        } finally {
            // The flag is set in finally, so it is set on success, on failure and on cancellation
            // alike, and the results never wait forever.
            cacheReady.value = true
        }
    }
    // Until the refresh completes, matching sees no BPMs; for example, a new list first shows
    // matches computed with an empty map and then recomputes once cacheReady becomes true.
    val visibleAudioBpms = if (cacheReady.value) audioBpms else emptyMap()

    // 执行本地语义匹配
    val matches = remember(intent, libraryTracks, visibleAudioBpms) {
        // The results are recomputed only when the intent, the track list or the visible BPM map
        // changes, and the map key is compared by equality.
        matchLocalSemanticTracks(intent, libraryTracks, visibleAudioBpms)
    }

    Column(modifier = modifier.fillMaxSize()) {
        // 2. 意图解析药丸标签区
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = "意图识别：",
                color = ResonanceColors.dim,
                fontSize = 12.sp,
            )

            // Each recognised intent part gets its own pill with a category prefix, in the order
            // scenes, moods, genres, then BPM.
            intent.scenes.forEach { scene ->
                PillTag(text = "场景: $scene")
            }
            intent.moods.forEach { mood ->
                PillTag(text = "情绪: $mood")
            }
            intent.genres.forEach { genre ->
                PillTag(text = "曲风: $genre")
            }
            // The range is printed by its endpoints, so a range of 60..90 reads "60-90 BPM".
            intent.bpmRange?.let { range ->
                PillTag(text = "${range.first}-${range.last} BPM")
            }
            
            // 如果没有识别出任何具体特征，显示“模糊语义联想”标记
            if (intent.scenes.isEmpty() && intent.moods.isEmpty() && intent.genres.isEmpty() && intent.bpmRange == null) {
                // This fallback pill appears only when the parser recognised no scene, mood, genre
                // or BPM range.
                PillTag(text = "模糊语义联想")
            }
        }

        // 3. BPM 后台分析进度状态与手动触发重分析
        if (intent.bpmRange != null) {
            // The notice, progress row and analysis button appear only when the intent includes a
            // BPM range.
            Text(
                text = "每首分析前90秒，BPM为本地估算；未分析或节拍不明确的歌曲不计入结果。",
                color = ResonanceColors.muted,
                fontSize = 13.sp,
            )

            val task = assistantState?.task
            // The progress row appears only for a running task whose stage label equals the local
            // beat-analysis stage; other running tasks show nothing here.
            if (task?.running == true && task.progress.stage == "本地节拍分析") {
                MusicTaskProgress(
                    progress = task.progress,
                    onCancel = { controller?.assistant?.cancel() },
                )
            }

            // Without a controller there is no way to start analysis, so the button is omitted
            // entirely.
            if (controller != null) {
                // The button is disabled while any assistant task is running, not only beat
                // analysis, and its label changes to match.
                TextButton(
                    onClick = {
                        controller.launch { controller.assistant?.analyzeAudioFeatures(libraryTracks) }
                    },
                    enabled = assistantState?.task?.running != true,
                ) {
                    Text(
                        text = if (assistantState?.task?.running == true) {
                            "正在处理，可在任务列表查看"
                        } else {
                            "分析本地曲库节拍 · 不联网"
                        },
                    )
                }
            }
        }

        // 4. 结果展示
        if (matches.isEmpty()) {
            // The empty state suggests switching to online search, and it is also shown while the
            // BPM cache is still loading if nothing matches without BPMs.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "本地曲库未命中符合该意图的歌曲，可切换“在线”在歌源中查找",
                    color = ResonanceColors.muted,
                    fontSize = 13.sp,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each row's key is the track id, falling back to the match title when a match has
                // no track.
                items(
                    items = matches,
                    key = { it.track?.id ?: it.title },
                    contentType = { "match" },
                ) { match ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Clicking a match that has no track does nothing.
                                match.track?.let(onTrackSelected)
                            },
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = ResonanceColors.glassLight,
                        ),
                    ) {
                        Row(
                            modifier = Modifier.padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // 占位类型标志
                            Surface(
                                modifier = Modifier.size(36.dp),
                                shape = RoundedCornerShape(8.dp),
                                color = ResonanceColors.primary.copy(alpha = 0.15f),
                            ) {
                                Icon(
                                    imageVector = Icons.Default.MusicNote,
                                    contentDescription = null,
                                    tint = ResonanceColors.primary,
                                    modifier = Modifier
                                        .padding(8.dp)
                                        .size(20.dp),
                                )
                            }

                            Spacer(modifier = Modifier.width(12.dp))

                            // The weight gives the text column all the width left after the icon,
                            // so the three single-line texts are cut off with an ellipsis instead
                            // of pushing the row wider.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = match.title,
                                    color = ResonanceColors.textPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                Spacer(modifier = Modifier.height(3.dp))
                                // The album is appended after a separator only when it is not
                                // blank, so an album-less match shows just the artist.
                                Text(
                                    text = match.artist + if (match.album.isNotBlank()) " · ${match.album}" else "",
                                    color = ResonanceColors.muted,
                                    fontSize = 12.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                // This line shows the match reason as produced by the matcher,
                                // limited to one line.
                                Text(
                                    text = match.reason,
                                    color = ResonanceColors.primary,
                                    fontSize = 11.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a small rounded, tinted label; the clip comes before the background, so the tint follows
 * the rounded corners, and the padding applies inside it.
 */
@Composable
private fun PillTag(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(ResonanceColors.primary.copy(alpha = 0.15f))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        color = ResonanceColors.primary,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
    )
}
