/*
 * Renders a search screen whose query lives in the feature controller from LocalMusicFeatures when
 * one is provided, and otherwise in saveable local state. A single when block picks semantic
 * search, online search or local results. Local results draw on one de-duplicated pool of library
 * and playlist tracks. Local mode can switch to multi-select, where selection is a set of track
 * ids feeding a toolbar and two batch dialogs. The dialogs are drawn after the main column, and
 * confirming either one closes it, leaves multi-select and clears the selection.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.ResonanceBackHandler

/*
 * The DiscoverScreen composable: the search field, the filter chips, the local, online and
 * AI search results, and the batch dialogs.
 */
@Composable
internal fun DiscoverScreen(
  tracks: List<Track>,
  playlists: List<Playlist>,
  playerState: PlayerState,
  onPlay: (Track, List<Track>?) -> Unit,
  playlistOptions: List<Playlist>,
  onSearchAction: (Track, String, Boolean) -> Unit,
  onOpenTrack: (Track) -> Unit,
  onTrackRemove: (Track) -> Unit,
  compact: Boolean,
  onBatchAction: (List<Track>) -> Unit,
  onBatchDelete: (List<Track>) -> Unit,
  onBatchAdd: (List<Track>, String) -> Unit,
  onBatchAddDismiss: () -> Unit,
  onSearchTrackTap: (Track) -> Unit = {},
) {
  // May be null, in which case the chip row is not drawn and onlineQuery is always false.
  val featureController = LocalMusicFeatures.current
  var localQuery by rememberSaveable { mutableStateOf("") }
  // With a controller present, localQuery is never read or written, so the field and every result
  // view use the controller's value.
  val query = featureController?.searchQuery ?: localQuery
  // Writes to whichever source query was read from, so typing and the clear button stay consistent
  // with what is displayed.
  val updateQuery: (String) -> Unit = { newQuery ->
    if (featureController != null) {
      featureController.searchQuery = newQuery
    } else {
      localQuery = newQuery
    }
  }
  val focusRequester = remember { FocusRequester() }
  // Comparing with true turns a missing controller into false instead of null.
  val onlineQuery = featureController?.searchOnline == true
  val focusTick = featureController?.searchFocusRequest
  // Keyed on the request value, so focus is requested on first composition (even when the value is
  // null) and again each time the controller changes it.
  LaunchedEffect(focusTick) {
    focusRequester.requestFocus()
  }

  // This flag means multi-select mode. It survives recreation through rememberSaveable, while
  // selectedIds uses plain remember, so after recreation multi-select can return with an empty
  // selection.
  var searchActive by rememberSaveable { mutableStateOf(false) }
  var selectedIds by remember { mutableStateOf(setOf<String>()) }
  var showBatchDelete by remember { mutableStateOf(false) }
  var showBatchAdd by remember { mutableStateOf(false) }
  var aiSearch by rememberSaveable { mutableStateOf(false) }
  val sidePadding = if (compact) 20.dp else 40.dp

  // Keeps the first track for each id, so a library track wins over a playlist copy: tracks [a, b]
  // plus a playlist of [b, c] gives [a, b, c]. It is recomputed only when either list instance
  // changes.
  val searchTracks = remember(tracks, playlists) {
    (tracks + playlists.flatMap { it.tracks }).distinctBy { it.id }
  }
  // Not remembered, so it is recomputed on every recomposition from the current query.
  val searchResults = localSearchResults(query, searchTracks)
  // Built from the whole pool rather than from searchResults. Ids chosen earlier stay selected
  // after the query changes, even when they no longer match, and the order follows the pool rather
  // than the order of selection.
  val selectedTracks = remember(searchTracks, selectedIds) {
    searchTracks.filter { it.id in selectedIds }
  }

  // Back is intercepted only while multi-select is on. It then leaves multi-select and drops the
  // selection instead of leaving the screen.
  ResonanceBackHandler(enabled = searchActive) {
    searchActive = false
    selectedIds = emptySet()
  }

  Column(modifier = Modifier.fillMaxSize()) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(end = sidePadding),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        "搜索",
        modifier = Modifier
          .weight(1f)
          .padding(start = sidePadding, top = 14.dp, bottom = 10.dp),
        style = MaterialTheme.typography.headlineLarge,
        color = ResonanceColors.textPrimary,
      )
      // The multi-select toggle is hidden only in online mode. Toggling in either direction clears
      // the selection.
      if (!onlineQuery) {
        IconButton(
          onClick = {
            searchActive = !searchActive
            selectedIds = emptySet()
          },
        ) {
          Icon(
            if (searchActive) Icons.Default.Close else Icons.Default.Checklist,
            contentDescription = if (searchActive) "退出搜索多选" else "多选搜索结果",
            tint = ResonanceColors.muted,
          )
        }
      }
    }

    OutlinedTextField(
      value = query,
      onValueChange = updateQuery,
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = sidePadding)
        .focusRequester(focusRequester),
      placeholder = {
        Text(
            if (aiSearch) "输入一句话意图找歌（如：雨天听的慢歌、140 BPM 燃歌）" else "搜索歌名、歌手或专辑",
            color = ResonanceColors.dim,
        )
      },
      leadingIcon = {
        Icon(
          if (aiSearch) Icons.Default.AutoAwesome else Icons.Default.Search,
          contentDescription = null,
          tint = if (aiSearch) ResonanceColors.primary else ResonanceColors.dim,
        )
      },
      trailingIcon = if (query.isNotEmpty()) {
        { IconButton(onClick = { updateQuery("") }) { Icon(Icons.Default.Close, null) } }
      } else {
        // A null trailing icon shows no clear button while the field is empty.
        null
      },
      singleLine = true,
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
      keyboardActions = KeyboardActions(
        onSearch = {
          if (onlineQuery && query.isNotBlank()) featureController?.searchSources(query)
        },
      ),
      shape = RoundedCornerShape(10.dp),
      colors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = ResonanceColors.primary,
        unfocusedBorderColor = ResonanceColors.divider,
        focusedContainerColor = ResonanceColors.raised,
        unfocusedContainerColor = ResonanceColors.raised,
        cursorColor = ResonanceColors.primary,
      ),
    )

    if (featureController != null) {
      Row(
        modifier = Modifier.padding(horizontal = sidePadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Local is shown as selected only when both online and AI are off. Every chip turns off
        // multi-select.
        FilterChip(
          selected = !onlineQuery && !aiSearch,
          onClick = { featureController.searchOnline = false; aiSearch = false; searchActive = false },
          label = { Text("本地") },
        )
        FilterChip(
          selected = onlineQuery && !aiSearch,
          onClick = { featureController.searchOnline = true; aiSearch = false; searchActive = false },
          label = { Text("在线") },
        )
        // The AI chip leaves searchOnline as it is. The when block below checks aiSearch first, so
        // any online setting is ignored until the local or online chip is pressed.
        FilterChip(
          selected = aiSearch,
          onClick = { aiSearch = true; searchActive = false },
          label = { Text("AI 找歌") },
        )
      }
    }

    when {
      aiSearch -> SemanticSongSearch(
        query = query,
        libraryTracks = searchTracks,
        onTrackSelected = { onPlay(it, null) },
        modifier = Modifier
          .fillMaxWidth()
          .weight(1f)
          .padding(horizontal = sidePadding),
      )
      // Reached only when AI search is off and the controller reports online mode.
      onlineQuery -> OnlineSongSearch(
        query = query,
        modifier = Modifier
          .fillMaxWidth()
          .weight(1f)
          .padding(horizontal = sidePadding),
      )
      else -> {
        if (searchActive) {
          // Select-all takes the ids of the current matches. The next callback selects only
          // matches missing any metadata. Play starts at the first selected track and queues the
          // whole selection, and it does nothing when the selection is empty.
          MultiSelectToolbar(
            selectedTracks.size,
            searchResults,
            selectedIds,
            { selectedIds = searchResults.map { it.id }.toSet() },
            { selectedIds = emptySet() },
            {
              selectedIds = searchResults.filter { it.isMissingAnyMetadata() }.map { it.id }.toSet()
            },
            { selectedTracks.firstOrNull()?.let { onPlay(it, selectedTracks) } },
            { onBatchAction(selectedTracks) },
            { showBatchAdd = true },
            { searchActive = false; selectedIds = emptySet() },
            Modifier.padding(horizontal = sidePadding),
            onDelete = { showBatchDelete = true },
          )
        }
        Spacer(Modifier.height(6.dp))
        // A query made only of whitespace counts as empty and shows the prompt instead of results.
        if (query.trim().isEmpty()) {
          Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
          ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
              Icon(
                Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = ResonanceColors.dimmer,
              )
              Spacer(Modifier.height(12.dp))
              Text(
                "搜索本地音乐",
                color = ResonanceColors.muted,
                style = MaterialTheme.typography.titleSmall,
              )
              Text(
                "按歌名、歌手或专辑查找",
                color = ResonanceColors.muted,
                style = MaterialTheme.typography.bodySmall,
              )
            }
          }
        } else {
          // Receives the raw query and the full pool rather than searchResults. Its id callback
          // adds the id when it is absent and removes it when present.
          SearchResultList(
            query,
            searchTracks,
            playerState,
            onPlay,
            playlistOptions,
            onSearchAction,
            onOpenTrack,
            onTrackRemove,
            searchActive,
            selectedIds,
            { id ->
              selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
            },
            PaddingValues(horizontal = sidePadding, vertical = 10.dp),
            onSearchTrackTap,
          )
        }
      }
    }
  }

  // The dialog needs both the flag and a non-empty selection. If the selection empties, the dialog
  // disappears but the flag stays set.
  if (showBatchDelete && selectedTracks.isNotEmpty()) {
    BatchDeleteTracksDialog(
      selectedTracks.size,
      { showBatchDelete = false },
      {
        // The callback receives the selected tracks before the selection state is reset.
        onBatchDelete(selectedTracks)
        showBatchDelete = false
        searchActive = false
        selectedIds = emptySet()
      },
    )
  }

  if (showBatchAdd && selectedTracks.isNotEmpty()) {
    // Confirming passes the chosen playlist id along with the selection.
    BatchAddToPlaylistDialog(
      playlistOptions,
      selectedTracks.size,
      { showBatchAdd = false },
      { id ->
        onBatchAdd(selectedTracks, id)
        showBatchAdd = false
        searchActive = false
        selectedIds = emptySet()
      },
      {
        // Dismissing closes only this dialog and keeps multi-select and the current selection.
        showBatchAdd = false
        onBatchAddDismiss()
      },
    )
  }
}
