/*
 * Fills a lazy list with a favorites entry, a search and sort header, an optional empty-state
 * message and one row per track. The header does not hold its own state: the search text, sort
 * option, sort menu flag and filter option live in MutableState objects passed in by the caller,
 * read through the read helpers and changed through the write and select helpers. Those same
 * states decide what the empty-state message says and how the chips are styled. Track rows are
 * drawn by TrackListRow, which receives each track, its index, the whole list and the player and
 * callback arguments unchanged.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.ResonanceShapes
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.model.TrackFilterOption
import com.velvonor.player.model.TrackSortOption

// Content of the track list tab's lazy list: a favorites row, the search and
// sort header with its filter chips, the empty-state message, and the rows
// for each track.
private fun LazyListScope.TrackListLazyColumn(
    tracks: List<Track>,
    onFavoritesClick: () -> Unit ,
    trackCount: Int ,
    searchQuery: MutableState<String> ,
    sortOption: MutableState<TrackSortOption> ,
    sortMenuExpanded: MutableState<Boolean> ,
    filterOption: MutableState<TrackFilterOption> ,
    playerState: PlayerState ,
    trackIds: Set<String?> ,
    currentId: String ,
    onTrackClick: Function2<Track?, Int, Unit> ,
    playlists: List<String> ,
    onTrackMenu: Function3<Track?, Int, Boolean, Unit> ,
    onPlay: Function1<Track?, Unit> ,
    onMore: Function1<Track?, Unit> ,
    showArtwork: Boolean ,
    onSwipe: Function1<Track?, Unit> ,
    onLongPress: Function1<Track?, Unit> ,
): Unit {
    // First list item: a row that can be tapped anywhere and calls onFavoritesClick. Its count
    // comes from the trackCount argument, not from tracks.size, so it can differ from the number
    // of rows shown below.
    item {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onFavoritesClick).padding(
                vertical = 12.dp
            ), verticalAlignment = Alignment.CenterVertically
        ) {
            // Square artwork-sized tile with the favorite icon in the middle, tinted with the
            // primary color.
            Box(
                modifier = Modifier.size(44.dp).clip(ResonanceShapes.artworkSmall)
                    .background(ResonanceColors.primarySoft),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Favorite,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = ResonanceColors.primary
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // The weight makes this title and count column take the spare width, which pushes the
            // arrow icon to the right edge.
            Column(modifier = Modifier.weight(1.0f)) {
                Text(
                    text = "我的收藏",
                    color = ResonanceColors.textPrimary,
                    style = MaterialTheme.typography.titleSmall
                )
                // The count is shown as the raw trackCount with a unit suffix. A count of 0 still
                // shows the row, for example with "0" and the suffix.
                Text(
                    text = "${trackCount} 首",
                    color = ResonanceColors.dim,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = ResonanceColors.dimmer
            )
        }
        // The divider is inside the same item, so it scrolls with the favorites row.
        HorizontalDivider(thickness = Dp.Hairline, color = ResonanceColors.divider)
    }
    // Second list item: the search field and, under it, the sort chip and filter chips. These
    // items have no keys, while track rows do.
    item {
        Column(
            modifier = Modifier.fillMaxWidth().padding(
                vertical = 8.dp
            )
        ) {
            // Rounded search box with a faint border. The same 10.dp shape is used for both clip
            // and border so their corners line up.
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(ResonanceColors.canvasElevated)
                    .border(
                        1.dp,
                        ResonanceColors.glassBorderGlow.copy(
                            alpha = 0.25f
                        ),
                        RoundedCornerShape(10.dp)
                    )
                    .padding(
                        horizontal = 10.dp,
                        vertical = 7.dp
                    ), verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = ResonanceColors.dim
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Controlled field: the value is read from searchQuery on every recomposition, and
                // every edit is written back through writeSearchText. Without the write, typed
                // characters would never appear. Because the text lives in the caller's state, it
                // survives this item leaving the screen.
                BasicTextField(
                    value = readSearchText(searchQuery),
                    onValueChange = { text ->
                        writeSearchText(
                            searchQuery,
                            text
                        )
                    },
                    modifier = Modifier.weight(1.0f),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(color = ResonanceColors.textPrimary),
                    singleLine = true,
                    cursorBrush = SolidColor(value = ResonanceColors.primary),
                    decorationBox = { innerTextField ->
                        if (readSearchText(searchQuery).isEmpty()) {
                            // The placeholder is shown only while the search text is empty.
                            // innerTextField is still called after it, because the editable text
                            // and cursor are only drawn through that call.
                            Text(
                                text = "在曲库中快速筛选…",
                                color = ResonanceColors.dimmer,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        innerTextField()
                    }
                )
                // The clear button appears only when there is text. Writing an empty string brings
                // back the placeholder and, if the list is empty, switches the message below from
                // the no-match text to the filter text.
                if (readSearchText(searchQuery).isNotEmpty()) {
                    IconButton(
                        onClick = {
                            writeSearchText(
                                searchQuery,
                                ""
                            )
                        },
                        modifier = Modifier.size(24.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = null,
                            tint = ResonanceColors.dim
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Sort chip with its dropdown menu
                Box {
                    // The chip is highlighted whenever the current sort is not
                    // TrackSortOption.Default. The same comparison is repeated for its background,
                    // icon tint and label color, so all three change together. Tapping only opens
                    // the menu by setting sortMenuExpanded to true.
                    Row(
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .background(
                                if (readSortOption(sortOption) != TrackSortOption.Default)
                                    ResonanceColors.primarySoft else ResonanceColors.soft
                            )
                            .clickable { writeSortMenuExpanded(sortMenuExpanded, true) }
                            .padding(
                                horizontal = 10.dp,
                                vertical = 6.dp
                            ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Sort,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = if (readSortOption(sortOption) != TrackSortOption.Default)
                                ResonanceColors.primary else ResonanceColors.dim
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(
                            text = readSortOption(sortOption).label,
                            color = if (readSortOption(sortOption) != TrackSortOption.Default)
                                ResonanceColors.primary else ResonanceColors.textPrimary,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    // The menu's visibility is read entirely from sortMenuExpanded. Dismissing it
                    // by tapping outside or pressing back writes false, which is what closes it.
                    DropdownMenu(
                        expanded = readSortMenuExpanded(sortMenuExpanded),
                        onDismissRequest = {
                            writeSortMenuExpanded(
                                sortMenuExpanded,
                                false
                            )
                        }
                    ) {
                        // One menu entry per TrackSortOption entry, in declaration order.
                        // selectSortOption receives both the chosen option and the menu flag.
                        TrackSortOption.entries.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(text = option.label) },
                                onClick = {
                                    selectSortOption(
                                        option,
                                        sortOption,
                                        sortMenuExpanded
                                    )
                                },
                                leadingIcon = if (option == readSortOption(sortOption))
                                    {
                                        {
                                            // The check mark appears only beside the option equal
                                            // to the current sort. Every other entry passes null,
                                            // so it gets no leading icon.
                                            Icon(
                                                imageVector = Icons.Default.Check,
                                                contentDescription = null
                                            )
                                        }
                                    }
                                else null
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Filter chips take the width left after the sort chip and scroll sideways when
                // they do not fit. Each Row builds its own remembered scroll state.
                Row(
                    modifier = Modifier.weight(1.0f).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only these four filter options are offered, in this order. The chip matching
                    // the current filterOption is shown as selected.
                    listOf(
                        TrackFilterOption.All,
                        TrackFilterOption.Lossless,
                        TrackFilterOption.MissingCover,
                        TrackFilterOption.MissingMetadata
                    ).forEach { option ->
                        val selected = readFilterOption(filterOption) == option
                        // A selected chip gets the soft primary background, primary text and
                        // semibold weight. The other chips use the soft background, dim text and
                        // normal weight.
                        Box(
                            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                                .background(if (selected) ResonanceColors.primarySoft else ResonanceColors.soft)
                                .clickable {
                                    // Tapping a chip that is already selected still calls
                                    // selectFilterOption with the same option.
                                    selectFilterOption(
                                        option,
                                        filterOption
                                    )
                                }
                                .padding(
                                    horizontal = 9.dp,
                                    vertical = 6.dp
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = option.label,
                                color = if (selected) ResonanceColors.primary else ResonanceColors.dim,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                            )
                        }
                    }
                }
            }
        }
        // This divider closes the header item and sits under both chip rows.
        HorizontalDivider(thickness = Dp.Hairline, color = ResonanceColors.divider)
    }
    // Shown only when tracks is empty. The header items above are still emitted, so search and
    // filters stay usable.
    if (tracks.isEmpty()) {
        item {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                contentAlignment = Alignment.Center
            ) {
                // The message depends on the search text only. For example, an empty query with
                // the Lossless filter and no tracks shows the filter message, while the query "x"
                // with no results shows the no-match message whatever filter is set.
                Text(
                    text = if (readSearchText(searchQuery).isNotEmpty())
                        "没有找到匹配的歌曲" else "当前筛选条件下没有歌曲",
                    color = ResonanceColors.dim,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
    // The key joins the track id and the index, so the same id listed twice still gets distinct
    // keys. For example, "a" at indexes 0 and 3 gives "tracks-a-0" and "tracks-a-3". Lazy lists
    // need unique keys. Since the index is part of the key, a track that changes position gets a
    // new key and its row is treated as a new item.
    itemsIndexed(items = tracks, key = { index, track ->
        "tracks-${track.id}-${index}"
    }) { index, track ->
        TrackListRow(
            index = index,
            track = track,
            allTracks = tracks,
            playerState = playerState,
            trackIds = trackIds,
            currentId = currentId,
            onTrackClick = onTrackClick,
            playlists = playlists,
            onTrackMenu = onTrackMenu,
            onPlay = onPlay,
            onMore = onMore,
            showArtwork = showArtwork,
            onSwipe = onSwipe,
            onLongPress = onLongPress
        )
    }
}
