/*
 * Lays out a player settings dialog and the audio effects section it embeds, built from composable
 * lambdas kept as top-level values and reused as slot content. PlaybackSettingsDialog wraps
 * everything in the player's dark colours and reads volume, timer, balance and lyrics values from
 * the passed state. Every change goes back through callbacks or through the optional
 * LocalMusicFeatures entry, so the dialog holds no copy of these settings. The only local state is
 * whether the preset list in AudioEffectSettings is open. The volume calibration flow runs through
 * the services on LocalMusicFeatures and writes a failure notice to its message.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.LocalResonanceColors
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.immersivePlayerColors
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.SleepTimerOption

/**
 * Each slot lambda below is a top-level value, so it is one shared instance that every composition
 * receives unchanged.
 */
internal val doneButtonText: @Composable RowScope.() -> Unit = { Text("完成") }

internal val playbackSettingsTitle: @Composable () -> Unit = { Text("播放设置") }

internal val closeButtonText: @Composable RowScope.() -> Unit = { Text("关闭") }

internal val songsAndSourcesLabel: @Composable () -> Unit = { Text("歌曲与来源") }

internal val songsAndSourcesLabelAlt: @Composable () -> Unit = { Text("歌曲与来源") }

internal val playbackVolumeSpeedTitle: @Composable () -> Unit = { Text("播放设置 · 音量与速度") }

internal val matchAlbumCoverText: @Composable () -> Unit = { Text("匹配专辑封面") }

internal val customCoverText: @Composable () -> Unit = { Text("自定义封面") }

internal val generateSyncedLyricsText: @Composable () -> Unit = { Text("生成同步歌词") }

internal val deleteLocalAudioText: @Composable () -> Unit = { Text(text = "删除本地音频", color = MaterialTheme.colorScheme.error) }

internal val localMusicPlayingText: @Composable () -> Unit = { Text("本地音乐播放") }

private val sliderPlaceholder: @Composable (SliderState) -> Unit = {
}

/**
 * Shared by both sliders in this file: a 4 dp white track at 80% opacity for the active part and
 * 22% for the rest, with no stop indicator and no gap beside the thumb.
 */
private val sliderTrack: @Composable (SliderState) -> Unit = { state ->
    SliderDefaults.Track(
        sliderState = state,
        modifier = Modifier.height(4.dp),
        enabled = true,
        colors = SliderDefaults.colors(
            activeTrackColor = Color.White.copy(0.8f),
            inactiveTrackColor = Color.White.copy(0.22f),
        ),
        drawStopIndicator = null,
        thumbTrackGapSize = 0.dp,
    )
}

private val volumeLabel: @Composable RowScope.() -> Unit = {
    Text("音量", color = Color.White.copy(0.8f))
}

private val effectsLabel: @Composable RowScope.() -> Unit = {
    Text("音效", color = Color.White.copy(0.8f))
}

private val timerLabel: @Composable RowScope.() -> Unit = {
    Text("定时", color = Color.White.copy(0.8f))
}

/**
 * Shown as a chip's leading icon only when that chip is selected, through takeIf at the call
 * sites.
 */
private val checkIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Check,
        null,
        modifier = Modifier.size(16.dp),
        tint = ResonanceColors.primary,
    )
}

internal val volumeBalanceText: @Composable () -> Unit = {
    Text("音量平衡", softWrap = false, maxLines = 1)
}

internal val findLyricsText: @Composable RowScope.() -> Unit = { Text("查找歌词") }

internal val aiLyricsText: @Composable RowScope.() -> Unit = { Text("AI 生成歌词文本") }

private val locateCurrentIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.GraphicEq,
        contentDescription = "定位当前歌曲",
        modifier = Modifier.size(18.dp),
        tint = ResonanceColors.primary,
    )
}

private val clearOthersIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.DeleteOutline,
        contentDescription = "清空其他歌曲",
        modifier = Modifier.size(18.dp),
        tint = ResonanceColors.dim,
    )
}

private val playNextIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.QueueMusic,
        contentDescription = "置顶为下一首",
        modifier = Modifier.size(16.dp),
        tint = ResonanceColors.dim,
    )
}

private val removeFromQueueIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "从队列移除",
        modifier = Modifier.size(16.dp),
        tint = ResonanceColors.dimmer,
    )
}

/**
 * Reuses the down arrow turned 180 degrees, so both move icons share one vector.
 */
private val moveUpIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.KeyboardArrowDown,
        contentDescription = "上移",
        modifier = Modifier
            .size(14.dp)
            .graphicsLayer { rotationZ = 180f },
        tint = ResonanceColors.dimmer,
    )
}

private val moveDownIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.KeyboardArrowDown,
        contentDescription = "下移",
        modifier = Modifier.size(14.dp),
        tint = ResonanceColors.dimmer,
    )
}

private val closeButtonTextAlt: @Composable RowScope.() -> Unit = { Text("关闭") }

private val lyricsEarlyText: @Composable RowScope.() -> Unit = {
    Text("歌词提前了 · 延后 0.5 秒")
}

private val lyricsLateText: @Composable RowScope.() -> Unit = {
    Text("歌词落后了 · 提前 0.5 秒")
}

private val resetTimeOffsetText: @Composable RowScope.() -> Unit = { Text("重置时间偏移") }

/** Speeds the player offers. */
private val playbackSpeeds = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)

/**
 * The player's settings, on the player's dark colours: volume and speed, the sleep timer, volume
 * balance, floating lyrics, the audio effects and, while lyrics are shown, their time offset.
 */
@Composable
internal fun PlaybackSettingsDialog(
    state: PlayerState,
    lyricsState: LyricsUiState,
    speed: Float,
    onVolume: (Float) -> Unit,
    onSpeed: (Float) -> Unit,
    onSleepTimer: (SleepTimerOption) -> Unit,
    onLyricOffset: (Long) -> Unit,
    onToggleFloatingLyrics: () -> Unit,
    onDismiss: () -> Unit,
    onPreset: (AudioEffectPreset) -> Unit,
    onGain: (Float) -> Unit,
) = CompositionLocalProvider(LocalResonanceColors provides immersivePlayerColors) {
    // May be null, and every use below goes through a safe call. Without it the balance chip does
    // nothing on click and floating lyrics shows as off.
    val features = LocalMusicFeatures.current
    // Confirm and dismiss both only call onDismiss. Each setting is already sent through its
    // callback as it changes, so there is nothing left to apply on close.
    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = doneButtonText) },
        title = playbackVolumeSpeedTitle,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Row(content = volumeLabel)
                // The slider shows state.volume, with Material's default 0..1 range, and keeps no
                // value of its own. A drag appears only once onVolume leads to a new PlayerState.
                Slider(state.volume, onVolume, Modifier.semantics { contentDescription = "播放音量" }, track = sliderTrack)
                FlowRow {
                    // A chip is checked only when speed exactly equals that entry, for example
                    // 1.25f. Any other speed leaves every chip unchecked.
                    playbackSpeeds.forEach { option ->
                        FilterChip(speed == option, { onSpeed(option) }, { Text("${option}x") }, leadingIcon = checkIcon.takeIf { speed == option })
                    }
                }
                Row(content = timerLabel)
                FlowRow {
                    // One chip per SleepTimerOption entry, in declaration order. The one matching
                    // state.sleepTimerOption is checked.
                    SleepTimerOption.entries.forEach { option ->
                        val selected = state.sleepTimerOption == option
                        FilterChip(selected, { onSleepTimer(option) }, { Text(option.label) }, leadingIcon = checkIcon.takeIf { selected })
                    }
                }
                FlowRow {
                    // Whether it is selected comes from state.autoLoudness, but the toggle goes
                    // through the features entry. The chip reflects the change only after that
                    // path updates PlayerState.
                    FilterChip(state.autoLoudness, { features?.onToggleBalance?.invoke() }, volumeBalanceText)
                    // The comparison with true treats missing features or settings as off.
                    FilterChip(features?.settings?.floatingLyrics == true, onToggleFloatingLyrics, floatingLyricsLabel)
                }
                // The same section is used here with the dialog's onPreset and onGain, so preset
                // and gain changes take the same route as in other places.
                AudioEffectSettings(state, onPreset, onGain)
                (lyricsState as? LyricsUiState.Ready)?.lyrics?.let { lyrics ->
                    // The offset is added to the playing position, so lyrics shown early need a smaller one.
                    TextButton(onClick = { onLyricOffset(-500) }, content = lyricsEarlyText)
                    // The ±500 values are steps of half a second each, matching the two labels.
                    TextButton(onClick = { onLyricOffset(500) }, content = lyricsLateText)
                    // Reset sends the negated current offset, so it zeroes the offset only because
                    // onLyricOffset is given a change, as the ±500 buttons show. An offset of 1500
                    // sends -1500. The button is hidden while the offset is already 0.
                    if (lyrics.offsetMs != 0L) TextButton(onClick = { onLyricOffset(-lyrics.offsetMs) }, content = resetTimeOffsetText)
                }
            }
        },
    )
}

/**
 * The audio effects (播放与音效), in the player's settings and in Settings: the effect presets (the
 * list opens from 音效 and closes once one is chosen), and for the current track its manual gain and
 * its volume calibration (the system volume change made meanwhile becomes the track's gain).
 */
@Composable
internal fun AudioEffectSettings(state: PlayerState, onPreset: (AudioEffectPreset) -> Unit, onGain: (Float) -> Unit) {
    val music = LocalMusicFeatures.current
    // Remembered with this composition and starting closed. Clicking the effects row flips it.
    var showPresets by remember { mutableStateOf(false) }
    Row(Modifier.clickable { showPresets = !showPresets }) {
        effectsLabel()
        Text(" · ${state.audioEffectPreset.displayName}", color = ResonanceColors.muted)
    }
    if (showPresets) {
        val presets = AudioEffectPreset.entries
        // The last lambda passed to ItemContent hides the list again.
        val row = ItemContent(presets, state.audioEffectPreset, onPreset) { showPresets = false }
        // The height cap gives the LazyColumn a bounded height, which it needs inside the dialog's
        // vertically scrolling Column. Each item passes its LazyItemScope and index to the row
        // content.
        LazyColumn(Modifier.heightIn(max = 360.dp)) { items(presets.size) { row.invoke(this, it) } }
    }
    // With no current track the section ends after the presets, so gain and calibration are not
    // shown.
    val track = state.currentTrack ?: return
    // Signed, with one decimal: a gain of 3 shows as "+3.0" and 0 as "+0.0".
    Text("增益 ${"%+.1f".format(state.trackGain)} dB", color = ResonanceColors.muted)
    // Gain runs from -18 to +18 dB and, like the volume slider, displays only the value held in
    // state.
    Slider(state.trackGain, onGain, Modifier.semantics { contentDescription = "当前歌曲增益" }, valueRange = -18f..18f, track = sliderTrack)
    val calibration = state.calibrationStatus
    // Progress is shown only for a calibration that is active for this same track. One running for
    // another track leaves the start button here.
    if (calibration.isActive && calibration.trackId == track.id) {
        Text("用音量键调到合适的响度：${calibration.currentVolume}/${calibration.maxVolume} · ${"%+.1f".format(calibration.deltaDb)} dB")
        // The result reaches onCalibratedGain only when finishVolumeCalibration returns a non-null
        // value. A missing features entry or missing services makes the click do nothing.
        TextButton(onClick = { music?.services?.finishVolumeCalibration(track.id)?.let(music.onCalibratedGain) }) { Text("完成校准") }
    } else {
        // A muted system volume gives calibration nothing to start from.
        TextButton(onClick = { if (music?.services?.startVolumeCalibration(track.id) == false) music.message = "请先调高系统音量再校准" }) { Text("校准音量") }
    }
}
