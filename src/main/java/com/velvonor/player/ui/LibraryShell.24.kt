/*
 * TrackRow renders one track as a clickable row in a list: a marker bar, a checkbox, number or
 * artwork, title and artist, a status chip, the duration, and an overflow menu. It reads the
 * optional LocalMusicFeatures to work out whether the track's audio can be read and which status
 * label to show. Compose state drives its colours, the checkbox and the active-track decorations.
 * Clicking the row either toggles selection or plays the track. The menu closes itself before each
 * action runs, and its playlist item opens TrackPlaylistDialog, which is drawn after the row's
 * column.
 */
package com.velvonor.player.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.ResonanceIcons
import com.velvonor.player.design.motionDuration
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.tutorial.TutorialTarget

// One track line: artwork or track number, title, status, duration, selection checkbox and menu.
@Composable
fun TrackRow(
    track: Track,
    isActive: Boolean,
    isPlaying: Boolean,
    onClick: () -> Unit,
    playlists: List<Playlist>,
    onAddToPlaylist: (Track, String, Boolean) -> Unit,
    onFavorite: (Track) -> Unit,
    onDetails: (Track) -> Unit,
    modifier: Modifier = Modifier,
    trackNumber: Int? = null,
    selectionMode: Boolean = false,
    selected: Boolean = false,
    onSelectClick: () -> Unit = {},
    onPlayNow: ((Track) -> Unit)? = null,
    onPlayNext: ((Track) -> Unit)? = null,
    onDelete: ((Track) -> Unit)? = null
) {
    // features may be null, and every use of it below is null-safe, so the row still renders
    // without it and falls back to checking only whether sourceUri is present.
    val features = LocalMusicFeatures.current
    val assistantState = features?.assistant?.state?.collectAsState()?.value
    val foreground = features?.services?.foreground?.collectAsState()?.value
    // The initial value is sourceUri != null. The producer runs again whenever sourceUri or the
    // foreground value changes, so a file check is repeated after the foreground state flips.
    // Without features the value stays at the sourceUri test.
    val audioReadable by produceState(track.sourceUri != null, track.sourceUri, foreground) {
        value = features?.services?.audioFileAvailable(track) ?: (track.sourceUri != null)
    }
    // Requiring sourceUri here means a track with no source is never shown as readable, even if
    // audioFileAvailable reported true for it.
    val effectiveAudioReadable = track.sourceUri != null && audioReadable
    // The branches are checked in order: an unavailable origin wins over a released download,
    // which wins over a present-but-unreadable file; with no sourceUri the label is the
    // not-yet-matched one. For example, a track with a sourceUri whose id is in
    // releasedDownloadIds gets the released-download label. The label is used only when
    // effectiveAudioReadable is false.
    val trackStatus = when {
        features?.unavailableOrigins?.contains(track.id) == true -> "来源不可用"
        assistantState?.releasedDownloadIds?.contains(track.id) == true -> "已释放下载"
        track.sourceUri != null -> "文件不可用"
        else -> "尚未匹配"
    }
    // Both flags are keyed on track.id, so if this row slot is recomposed with a different track,
    // any open menu or playlist dialog resets to closed.
    var menuOpen by remember(track.id) { mutableStateOf(false) }
    var playlistOpen by remember(track.id) { mutableStateOf(false) }
    // This width is used only as the start indent of the bottom divider. The else value 58dp
    // equals the 46dp artwork plus the 12dp spacer after it.
    val iconLaneWidth = when {
        selectionMode -> 44.dp
        trackNumber != null -> 34.dp
        else -> 58.dp
    }

    // The interaction source is remembered so the ripple's press state survives recomposition of
    // the row.
    val rowInteraction = remember {
        androidx.compose.foundation.interaction.MutableInteractionSource()
    }
    // selected is checked before isActive, so a row that is both selected and active uses the
    // stronger 0.25 alpha tint rather than 0.18.
    val rowBackground by animateColorAsState(
        targetValue = when {
            selected -> ResonanceColors.primarySoft.copy(alpha = 0.25f)
            isActive -> ResonanceColors.primarySoft.copy(alpha = 0.18f)
            else -> Color.Transparent
        },
        animationSpec = tween(motionDuration(160)),
        label = "trackRowBg"
    )
    // Only the active track gets a visible glow border; selection alone does not add one.
    val rowBorder by animateColorAsState(
        targetValue = if (isActive) ResonanceColors.glassBorderGlow.copy(alpha = 0.35f)
        else Color.Transparent,
        animationSpec = tween(motionDuration(160)),
        label = "trackRowBorder"
    )
    // The title colour, like the font weight below, treats selected and active the same.
    val titleColor by animateColorAsState(
        targetValue = if (selected || isActive) ResonanceColors.primary else ResonanceColors.textPrimary,
        animationSpec = tween(motionDuration(160)),
        label = "trackRowTitleColor"
    )

    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(rowBackground)
                .border(1.dp, rowBorder, RoundedCornerShape(12.dp))
                // 整行可点：多选模式下切换勾选，否则播放。
                .clickable(
                    interactionSource = rowInteraction,
                    indication = ripple(),
                    role = Role.Button
                ) { if (selectionMode) onSelectClick() else onClick() }
                .heightIn(min = 72.dp)
                .semantics {
                    // The semantics selected flag mirrors isActive (the current track), not the
                    // multi-select selected parameter.
                    this.selected = isActive
                    // Readable tracks announce either the current-track or the playable
                    // description; unreadable ones announce the same trackStatus text shown in the
                    // chip.
                    this.stateDescription = if (effectiveAudioReadable) {
                        if (isActive) "当前曲目" else "可播放"
                    } else {
                        trackStatus
                    }
                }
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 当前曲目左侧的 3dp 高亮条；选择模式下透明。
            Box(Modifier.padding(end = 6.dp).width(3.dp).height(28.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(
                    if (isActive && !selectionMode) ResonanceColors.primary else Color.Transparent
                ))
            // The checkbox ignores the new checked value and calls the same onSelectClick as a row
            // click, so the caller alone decides the new selection state.
            if (selectionMode) {
                Checkbox(
                    checked = selected,
                    onCheckedChange = { onSelectClick() },
                    modifier = Modifier.padding(end = 4.dp),
                    colors = CheckboxDefaults.colors(
                        checkedColor = ResonanceColors.primary,
                        uncheckedColor = ResonanceColors.dim,
                        checkmarkColor = MaterialTheme.colorScheme.onPrimary
                    )
                )
            }
            // In selection mode the number column is skipped even when trackNumber is given, so
            // the artwork is shown next to the checkbox instead.
            if (trackNumber != null && !selectionMode) {
                Box(Modifier.width(34.dp), contentAlignment = Alignment.Center) {
                    // The %02d format zero-pads to two digits: 7 becomes "07", while 123 stays
                    // "123".
                    Text(
                        String.format("%02d", trackNumber),
                        color = if (isActive) ResonanceColors.primary else ResonanceColors.dim,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            } else {
                AlbumArtwork(track.artworkSeed, Modifier.size(46.dp),
                    cornerRadius = 8.dp, artworkPath = track.artworkPath, audioSource = track.sourceUri)
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The playing indicator is tied to the active track and is hidden in selection
                    // mode, matching the left marker bar.
                    if (isActive && !selectionMode) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            NowPlayingIndicator(isPlaying)
                            Spacer(Modifier.width(7.dp))
                        }
                    }
                    // weight(1f, fill = false) lets a long title shrink and ellipsize but keeps a
                    // short title at its natural width, so the status chip sits right after it.
                    Text(
                        track.title,
                        modifier = Modifier.weight(1f, fill = false),
                        color = titleColor,
                        fontWeight = if (selected || isActive) FontWeight.SemiBold else FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall
                    )
                    // The chip appears only for tracks whose audio is not readable and shows the
                    // trackStatus precedence computed above.
                    if (!effectiveAudioReadable) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            trackStatus,
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(ResonanceColors.soft)
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                            color = ResonanceColors.dim,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                Spacer(Modifier.height(2.dp))
                // A blank artist, including one made only of whitespace, falls back to the
                // unknown-artist label.
                Text(
                    track.artist.ifBlank { "未知艺术家" },
                    color = ResonanceColors.dim,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.width(10.dp))
            Text(track.durationText, color = ResonanceColors.dim, style = MaterialTheme.typography.bodySmall)
            // The overflow menu is not shown in selection mode, so row actions are limited to
            // toggling selection there.
            if (!selectionMode) Box(contentAlignment = Alignment.TopStart) {
                AccessibleIconButton(
                    "更多操作", onClick = { menuOpen = true },
                    // Only the active track's row carries the tutorial target for the track menu.
                    modifier = if (isActive) Modifier.tutorialTarget(TutorialTarget.TrackMenu)
                    else Modifier
                ) {
                    Icon(Icons.Default.MoreVert, contentDescription = null)
                }
                DropdownMenu(menuOpen, { menuOpen = false }) {
                    // The play group and its divider appear only when the caller supplies at least
                    // one of onPlayNow or onPlayNext; each item is added on its own when its
                    // callback is non-null.
                    if (onPlayNow != null || onPlayNext != null) {
                        onPlayNow?.let { action ->
                            DropdownMenuItem(
                                text = { Text("立即播放") },
                                leadingIcon = { Icon(ResonanceIcons.Play, null) },
                                onClick = { menuOpen = false; action(track) }
                            )
                        }
                        onPlayNext?.let { action ->
                            DropdownMenuItem(
                                text = { Text("插入下一首") },
                                leadingIcon = { Icon(ResonanceIcons.Playlist, null) },
                                onClick = { menuOpen = false; action(track) }
                            )
                        }
                        androidx.compose.material3.HorizontalDivider()
                    }
                    // This item does not call onAddToPlaylist directly. It closes the menu and
                    // sets playlistOpen, and the dialog below then handles the choice.
                    DropdownMenuItem(
                        text = { Text("加入歌单") }, leadingIcon = { Icon(ResonanceIcons.Playlist, null) },
                        onClick = { menuOpen = false; playlistOpen = true })
                    DropdownMenuItem(
                        text = { Text("喜欢") }, leadingIcon = { Icon(ResonanceIcons.Favorite, null) },
                        onClick = { menuOpen = false; onFavorite(track) })
                    DropdownMenuItem(
                        text = { Text("歌曲详情") }, leadingIcon = { Icon(ResonanceIcons.Info, null) },
                        onClick = { menuOpen = false; onDetails(track) })
                    // The delete item exists only when onDelete is supplied.
                    onDelete?.let { action ->
                        DropdownMenuItem(
                            text = { Text("删除歌曲") }, leadingIcon = { Icon(Icons.Default.Delete, null) },
                            onClick = { menuOpen = false; action(track) })
                    }
                }
            }
        }
        // 细分割线，起点缩进到图标列之后。
        androidx.compose.material3.HorizontalDivider(
            modifier = Modifier.padding(start = iconLaneWidth),
            thickness = androidx.compose.ui.unit.Dp.Hairline,
            color = ResonanceColors.divider
        )
    }
    // The dialog is emitted after the row's column, outside its layout. onCreate is non-null only
    // when features has an assistant; it then launches saveTrackToPlaylistAndReload for the
    // entered title through the controller's launch. Otherwise the dialog gets null for creating a
    // new playlist.
    if (playlistOpen) TrackPlaylistDialog(track, playlists, { playlistOpen = false }, onAddToPlaylist,
        onCreate = features?.takeIf { it.assistant != null }?.let { controller ->
            { title -> controller.launch { saveTrackToPlaylistAndReload(controller, track, title) } }
        })
}
