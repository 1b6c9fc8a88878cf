/*
 * Carries out one assistant action by switching on its kind to start or step through the queue,
 * pause or resume, change the shown destination, start a tutorial chapter or seek. Failures are
 * thrown with error or check rather than returned, so the caller decides how to report them. An
 * unknown kind also throws.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.AssistantAction
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.durationTextToSeconds
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore
import com.velvonor.player.tutorial.TutorialCatalog
import com.velvonor.player.ui.MusicFeatureController
import com.velvonor.player.ui.TutorialController

internal suspend fun handleAssistantAction(
    action: AssistantAction,
    queueSession: PlaybackSession,
    features: MusicFeatureController,
    services: PlatformServices,
    playback: PlaybackStateStore,
    destination: MutableState<LibraryDestination>,
    player: MutableState<PlayerState>,
    tutorial: TutorialController,
) {
    when (action.kind) {
        "play" -> {
            features.onReload()
            // The target is a comma-separated list of track ids in queue order; unknown ids are
            // dropped, so "a,x,b" with x missing queues a then b.
            val tracks = action.target.split(',').mapNotNull { id ->
                features.library.firstOrNull { it.id == id }
            }
            val selected = tracks.firstOrNull() ?: error("歌曲已不在曲库中")
            // A blank source URI means the first track has no playable file. It is restored
            // through the music assistant and swapped into the queue at its own position, while
            // the other tracks are passed unchanged.
            if (selected.sourceUri.isNullOrBlank()) {
                val assistant = services.musicAssistant ?: error("无法重新下载")
                val restored = assistant.restoreDownload(selected.id) ?: error("无法重新下载")
                features.onReload()
                val replacement = tracks.map { if (it.id == selected.id) restored else it }
                startTrack(queueSession, player, replacement.first(), replacement)
            } else {
                startTrack(queueSession, player, tracks.first(), tracks)
            }
        }
        "pause" -> {
            // Pause and resume need a current track; otherwise check throws IllegalStateException
            // with this message.
            check(player.value.currentTrack != null) { "请先选择歌曲" }
            playback.requestPlaying(false)
        }
        "resume" -> {
            check(player.value.currentTrack != null) { "请先选择歌曲" }
            playback.requestPlaying(true)
        }
        "next" -> moveInQueue(queueSession, direction = 1)
        "previous" -> moveInQueue(queueSession, direction = -1)
        "navigate", "suggest_page" ->
            destination.value =
                LibraryDestination.entries.firstOrNull { it.name == action.target }
                    ?: error("页面已不可用")
        "suggest_tutorial" ->
            tutorial.start(TutorialCatalog.chapter(action.target) ?: error("教程章节已不可用"))
        "seek" -> {
            // The target is read as seconds, and a missing or non-positive duration throws before
            // any seek is made.
            val targetSeconds = action.target.toFloatOrNull() ?: error("播放位置无效")
            val currentTrack = player.value.currentTrack
            val durationSeconds = currentTrack?.let { durationTextToSeconds(it.durationText) } ?: 0
            check(durationSeconds > 0) { "当前歌曲时长尚不可用" }
            // Out-of-range targets are clamped, so 200 s on a 180 s track seeks to 1.0 and a
            // negative target seeks to 0.
            val fraction = (targetSeconds / durationSeconds).coerceIn(0f, 1f)
            services.seekTo(fraction)
            // positionMs comes from the clamped fraction, so 0.5 of 180 s stores 90000 and
            // never exceeds the duration.
            player.value = player.value.copy(
                progress = fraction,
                positionMs = (durationSeconds * fraction * 1_000f).toLong(),
            )
        }
        else -> error("操作不支持")
    }
}
