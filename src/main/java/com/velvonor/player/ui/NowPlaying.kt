/*
 * Builds the player surfaces: a fixed-size clip shape for the expanding player, the docked mini
 * player, the full player pane and the now-playing body. ExpandedPlayerPane wraps the overlay
 * content, wiring several of its callbacks to collapse the player, to tutorial events or to
 * nothing. Below that content it adds the settings dialog, the seek slider and the transport row.
 * NowPlayingOverlay keeps which pane is shown and switches between cover, lyrics and queue, with
 * the title, mode, favourite and timer controls beneath. Both the mini player and
 * NowPlayingOverlay compose nothing when the player has no current track.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.immersivePlayerColors
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.RepeatMode
import com.velvonor.player.model.SleepTimerOption
import com.velvonor.player.model.Track
import com.velvonor.player.tutorial.TutorialCompletion
import com.velvonor.player.tutorial.TutorialTarget

/** The expanding player's clip: a [width] x [height] rectangle at the layer origin with [radius] corners (px). */
internal class PlayerClip(private val width: Float, private val height: Float, private val radius: Float) : Shape {
    /**
     * The outline ignores the size it is given and always spans width by height from the origin.
     * With width 300, height 120 and radius 24, the layer is clipped to a 300 by 120 rounded
     * rectangle whatever its real size. A new shape is needed to change the clip.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Rounded(RoundRect(0f, 0f, width, height, CornerRadius(radius)))
}

/** The docked mini player: the current track with transport controls; tapping the track opens the full player. */
@Composable
internal fun MiniPlayer(
    state: PlayerState,
    onPlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    onOpen: () -> Unit,
    compact: Boolean,
    hidePrevious: Boolean,
    onOpenQueue: () -> Unit = onOpen,
    onOpenLyrics: () -> Unit = onOpen,
    onSeek: (Float) -> Unit = {},
    onVolume: (Float) -> Unit = {},
    onShuffle: () -> Unit = {},
    onFavoriteToggle: (Track) -> Unit = {},
) {
    // Without a current track, the mini player is left out entirely. The BoxWithConstraints scope
    // is passed down so the content can read the space available. Opening the queue or lyrics
    // defaults to opening the full player.
    val track = state.currentTrack ?: return
    BoxWithConstraints(Modifier.fillMaxWidth().tutorialTarget(TutorialTarget.MiniPlayer).testTag("mini-player")) {
        MiniPlayerContent(
            compact, onOpen, track, state, onShuffle, hidePrevious, onSkipPrevious, onPlayPause,
            state.isPlaying, onSkipNext, onOpenQueue, onFavoriteToggle, onVolume, this
        )
    }
}

/** The full player: transport and progress above the now-playing overlay (cover, lyrics, queue). */
@Composable
internal fun ExpandedPlayerPane(
    track: Track?,
    state: PlayerState,
    queue: List<Track>,
    lyricsState: LyricsUiState,
    expanded: MutableState<Boolean>,
    onPrevious: () -> Unit,
    onTogglePlay: () -> Unit,
    onNext: () -> Unit,
    onToggleShuffle: () -> Unit,
    onCycleRepeat: () -> Unit,
    onSeek: (Float) -> Unit,
    onTrackSelected: (Track, List<Track>) -> Unit,
    onToggleFavorite: (Track) -> Unit,
    onRetryLyrics: () -> Unit,
    onClearQueue: (() -> Unit)?,
    onEditTrack: (Track) -> Unit,
    onShareTrack: (Track) -> Unit,
    onTrackInfo: (Track) -> Unit,
    onEqualizerReset: () -> Unit,
    onSeekToMillis: (Long) -> Unit,
    immersive: Boolean,
    onRemoveFromQueue: (Track) -> Unit,
    onMoveInQueue: (Int, Int) -> Unit,
    onSleepTimer: (SleepTimerOption) -> Unit,
    onVolume: (Float) -> Unit,
    onSpeed: (Float) -> Unit,
    onLyricOffset: (Long) -> Unit,
    onToggleFloatingLyrics: () -> Unit,
    onArtist: (Track) -> Unit,
    onPreset: (AudioEffectPreset) -> Unit,
    onGain: (Float) -> Unit,
) {
    val colors = immersivePlayerColors
    val tutorial = LocalTutorial.current
    // The settings dialog flag uses plain remember, so unlike speed it is not restored after the
    // activity is recreated.
    var showSettings by remember { mutableStateOf(false) }
    // The player reports no speed back, so the chosen one is kept here.
    var speed by rememberSaveable { mutableFloatStateOf(1f) }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 12.dp).testTag("expanded-player")) {
        Box(Modifier.weight(1f)) {
            // Several close-type callbacks here set expanded to false. Viewing the queue or lyrics
            // reports a tutorial completion event, and many other slots are empty. Callbacks that
            // need the track do nothing when track is null. A tapped lyric line seeks only when it
            // has a timestamp, and its text is ignored.
            nowPlayingOverlayContent(
                track, state, queue, lyricsState, expanded, { expanded.value = false }, { expanded.value = false },
                { track?.let(onShareTrack) }, { tutorial?.event(TutorialCompletion.QueueViewed) },
                { tutorial?.event(TutorialCompletion.LyricsViewed) }, {}, {}, {}, onRemoveFromQueue, onEqualizerReset,
                { showSettings = true }, onCycleRepeat, onToggleShuffle, { track?.let(onToggleFavorite) },
                { track?.let(onTrackInfo) }, onArtist, {}, {}, true, onTrackSelected, onSpeed, { showSettings = true }, {}, {},
                onEditTrack, { onRetryLyrics() }, {}, {}, { ms, _ -> ms?.let(onSeekToMillis) }, immersive, onMoveInQueue,
            )
        }
        if (showSettings) {
            // A speed change updates the local copy first, so the dialog shows the new value, and
            // is then passed on through onSpeed.
            PlaybackSettingsDialog(
                state, lyricsState, speed, onVolume, { speed = it; onSpeed(it) }, onSleepTimer, onLyricOffset,
                onToggleFloatingLyrics, { showSettings = false }, onPreset, onGain,
            )
        }
        // Progress is clamped to 0..1 before it reaches the slider. Dragging reports the slider's
        // fraction through onSeek.
        Slider(value = state.progress.coerceIn(0f, 1f), onValueChange = onSeek, modifier = Modifier.fillMaxWidth())
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onPrevious) { Icon(Icons.Default.SkipPrevious, "上一首", tint = colors.textPrimary) }
            IconButton(onClick = onTogglePlay, modifier = Modifier.size(64.dp)) {
                Icon(
                    if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    if (state.isPlaying) "暂停" else "播放", Modifier.size(40.dp), tint = colors.textPrimary,
                )
            }
            IconButton(onClick = onNext) { Icon(Icons.Default.SkipNext, "下一首", tint = colors.textPrimary) }
        }
        // Clearing the queue is offered only when a handler exists and the queue holds more than
        // one track.
        if (onClearQueue != null && queue.size > 1) TextButton(onClick = onClearQueue) { Text("清空队列", color = colors.muted) }
    }
}

/** The now-playing body: header actions, and the cover, lyrics or queue pane. */
@Composable
internal fun NowPlayingOverlay(
    showCover: Boolean,
    state: PlayerState,
    queue: List<Track>,
    lyricsState: LyricsUiState,
    onClose: () -> Unit,
    onDismiss: () -> Unit,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onQueue: () -> Unit,
    onLyrics: () -> Unit,
    onSeekTrack: (Track) -> Unit,
    onPlayTrack: (Track) -> Unit,
    onAddToPlaylist: (Track) -> Unit,
    onRemove: (Track) -> Unit,
    onEqualizer: () -> Unit,
    onSleepTimer: () -> Unit,
    onRepeat: () -> Unit,
    onShuffle: () -> Unit,
    onFavorite: () -> Unit,
    onMore: () -> Unit,
    onArtist: (Track) -> Unit,
    onAlbum: () -> Unit,
    onTrackPlayed: () -> Unit,
    showLyrics: Boolean,
    onTrackChosen: (Track) -> Unit,
    onSpeed: (Float) -> Unit,
    onVolume: () -> Unit,
    onOutput: () -> Unit,
    onLyricsSeek: (Track) -> Unit,
    onLyricsEdit: (Track) -> Unit,
    onLyricsSearch: (Track) -> Unit,
    onLyricsClose: (Track) -> Unit,
    onLyricsShare: () -> Unit,
    onLyricsLine: (Long?, String?) -> Unit,
    onMoveInQueue: (Int, Int) -> Unit,
) {
    // Returns before drawing anything when there is no current track. The play-next action comes
    // from the music features and is null without them.
    val track = state.currentTrack ?: return
    val colors = immersivePlayerColors
    val onPlayNext = LocalMusicFeatures.current?.onQueueNext
    // The starting pane comes from showCover only on first composition, and the choice then
    // survives recreation. Later changes to showCover do not move it.
    var pane by rememberSaveable { mutableStateOf(if (showCover) PlayerPane.Cover else PlayerPane.Lyrics) }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.Default.KeyboardArrowDown, "收起播放器", tint = colors.textPrimary) }
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center) {
                // The lyrics chip is left out when showLyrics is false. Choosing lyrics or queue
                // also fires onLyrics or onQueue, while the cover chip fires nothing. Only the
                // lyrics and queue chips carry tutorial targets.
                PlayerPane.entries.filter { it != PlayerPane.Lyrics || showLyrics }.forEach { entry ->
                    FilterChip(
                        selected = pane == entry,
                        onClick = { pane = entry; if (entry == PlayerPane.Lyrics) onLyrics() else if (entry == PlayerPane.Queue) onQueue() },
                        label = { Text(entry.label) },
                        leadingIcon = { Icon(entry.icon, null, Modifier.size(18.dp)) },
                        modifier = when (entry) {
                            PlayerPane.Lyrics -> Modifier.tutorialTarget(TutorialTarget.PlayerLyrics)
                            PlayerPane.Queue -> Modifier.tutorialTarget(TutorialTarget.PlayerQueue)
                            else -> Modifier
                        }.padding(horizontal = 3.dp),
                    )
                }
            }
            IconButton(onClick = onShare) { Icon(Icons.Default.Share, "分享", tint = colors.textPrimary) }
            IconButton(onClick = onMore) { Icon(Icons.Default.MoreHoriz, "歌曲详情", tint = colors.textPrimary) }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (pane) {
                PlayerPane.Cover -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    AlbumArtwork(track.artworkSeed, Modifier.size(240.dp), 24.dp, track.artworkPath, track.sourceUri)
                    LocalMusicFeatures.current?.let { music ->
                        music.assistant?.let { assistant ->
                            Row {
                                // Both cover actions run through music.launch. Custom cover does
                                // nothing when the image picker returns null. Otherwise it sets
                                // the cover and then reloads, in that order.
                                TextButton(onClick = { music.launch { assistant.coverMatchAndReload(track, music) } }) { matchAlbumCoverText() }
                                TextButton(onClick = { music.launch { music.services.chooseCoverImage()?.let { assistant.setCover(track, it); music.onReload() } } }) { customCoverText() }
                            }
                        }
                    }
                }
                PlayerPane.Lyrics -> LyricsPane(track, state, lyricsState, onLyricsSearch, onLyricsLine)
                PlayerPane.Queue -> LazyColumn(Modifier.fillMaxSize().testTag("queue-pane")) {
                    // The queue helper reports a move as an index plus a step, which is turned
                    // into a target index here. Index 3 with step -1 becomes onMoveInQueue(3, 2).
                    // The current track is identified to the helper by its id.
                    queueItemsIndexed(
                        queue, track.id, onTrackChosen, onPlayNext, onRemove,
                        { index, step -> onMoveInQueue(index, index + step) }, queue,
                    )
                }
            }
        }
        Text(track.title, style = MaterialTheme.typography.titleLarge, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A blank artist shows the placeholder name. Tapping the artist line passes the current
        // track to onArtist.
        Text(track.artist.ifBlank { "未知艺术家" }, color = colors.muted, maxLines = 1, modifier = Modifier.clickable { onArtist(track) })
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onShuffle) {
                // The shuffle icon is tinted with the primary colour only while shuffle is
                // enabled.
                Icon(Icons.Default.Shuffle, "随机播放", tint = if (state.shuffleEnabled) ResonanceColors.primary else colors.muted)
            }
            // The repeat-one icon is used only for RepeatMode.One. The tint is muted only for Off,
            // so every other mode shows as active.
            IconButton(onClick = onRepeat) {
                Icon(
                    if (state.repeatMode == RepeatMode.One) Icons.Default.RepeatOne else Icons.Default.Repeat, "循环模式",
                    tint = if (state.repeatMode == RepeatMode.Off) colors.muted else ResonanceColors.primary,
                )
            }
            IconButton(onClick = onFavorite, Modifier.tutorialTarget(TutorialTarget.PlayerFavorite)) {
                Icon(if (track.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder, "收藏当前歌曲",
                    tint = if (track.isFavorite) ResonanceColors.primary else colors.muted)
            }
            // Editing goes through onLyricsEdit with the current track.
            TextButton(onClick = { onLyricsEdit(track) }) { Text("编辑信息", color = colors.muted) }
            TextButton(onClick = onEqualizer) { Text("重置音量平衡", color = colors.muted) }
        }
        Row {
            TextButton(onClick = onSleepTimer) {
                // Remaining seconds are shown as minutes and zero-padded seconds: 125 shows 2:05,
                // and 3725 shows 62:05 with no hours part. When the value is null, the plain label
                // is shown.
                Text(state.sleepTimerRemainingSeconds?.let { "定时 ${it / 60}:${"%02d".format(it % 60)}" } ?: "定时", color = colors.muted)
            }
            TextButton(onClick = onVolume) { playbackSettingsTitle() }
        }
    }
}
