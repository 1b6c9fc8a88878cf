/*
 * Audits a track list and lets the user act on two kinds of findings: tag drafts to normalize, and
 * groups of suspected duplicate files to delete. SmartManagerScreen owns the audit report. It
 * rebuilds the report from SmartLibraryAuditEngine whenever the tracks change or the refresh
 * button is pressed, and it shows a progress indicator until a report exists. The report's counts
 * feed a summary card and both tab labels, and the selected tab passes either the tag drafts or
 * the duplicate groups to its view. Each view keeps its own tick state, remembered against the
 * list it received. Neither view changes tracks itself; it only hands the chosen drafts or tracks
 * to a callback, so a change reaches this screen only as a new tracks list.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.CleanTagDraft
import com.velvonor.player.model.DuplicateGroup
import com.velvonor.player.model.SmartLibraryAuditEngine
import com.velvonor.player.model.SmartLibraryAuditReport
import com.velvonor.player.model.Track
import com.velvonor.player.platform.ResonanceBackHandler

/**
 * Entry composable for the screen. tracks is the only input to the audit. onBack goes both to
 * ResonanceBackHandler and to the top-bar arrow, so both lead to the same callback. compact
 * changes only the side padding. The report is held in remember, so it survives recomposition and
 * is replaced only by the effect below or by the refresh button.
 */
@Composable
fun SmartManagerScreen(
    tracks: List<Track>,
    onBack: () -> Unit,
    onApplyTagClean: (List<CleanTagDraft>) -> Unit,
    onCleanDuplicates: (List<Track>) -> Unit,
    compact: Boolean = false
) {
    ResonanceBackHandler(enabled = true, onBack = onBack)
    // Kept apart from the report, so the chosen tab stays put when a new report arrives after a
    // fix or a deletion.
    var selectedTab by remember { mutableStateOf(0) } // 0 = tag cleaning, 1 = duplicates
    // Null until the first audit finishes. While it is null, everything below the two entry rows
    // is replaced by the progress indicator. If tracks is empty on entry, the effect skips the
    // audit, so this stays null until the refresh button audits the empty list. If tracks later
    // becomes empty, the previous report is kept.
    var report by remember { mutableStateOf<SmartLibraryAuditReport?>(null) }
    // Set around each audit call. A true value hides the report even when one exists.
    var isAuditing by remember { mutableStateOf(false) }
    // Applied to the top bar, the summary card and the tab content, but not to the tab row, which
    // spans the full width.
    val horizontalPadding = if (compact) 20.dp else 40.dp

    // Run the audit once tracks are available and again whenever they change
    LaunchedEffect(tracks) {
        // A library reload after an applied fix or a deletion hands in a new list, so the counts
        // and drafts follow it. An empty track list never produces a report here.
        if (tracks.isNotEmpty()) {
            isAuditing = true
            // The whole report is replaced in one assignment, so the counts, drafts and groups
            // shown always come from the same audit pass.
            report = SmartLibraryAuditEngine.audit(tracks)
            isAuditing = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Transparent),
        horizontalAlignment = Alignment.Start
    ) {
        // ── TopBar ──────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = ResonanceColors.textPrimary)
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "曲库智能管家",
                color = ResonanceColors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // The weighted spacer takes all the leftover width in the row, which pushes the
            // refresh button to the far end whatever the title length.
            Spacer(modifier = Modifier.weight(1f))
            // Runs the same audit as the effect, on the current tracks, directly inside the click
            // handler. The views reset their ticks only if the new drafts or groups differ by
            // equality from the old ones, because their tick state is remembered against those
            // lists.
            FilledTonalButton(
                onClick = {
                    isAuditing = true
                    report = SmartLibraryAuditEngine.audit(tracks)
                    isAuditing = false
                },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = ResonanceColors.raised,
                    contentColor = ResonanceColors.primary
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Icon(Icons.Default.Refresh, null, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(6.dp))
                Text("重新审计", fontSize = 12.sp)
            }
        }

        // Both entries are composed before the report check, so they stay visible while no report
        // exists yet or an audit is flagged as running.
        AudioRelinkEntry(tracks)
        BatchEnrichEntry(tracks)

        // Copied to a local val so the smart cast to non-null holds for the rest of the block; a
        // delegated var cannot be smart cast.
        val currentReport = report
        if (currentReport == null || isAuditing) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ResonanceColors.primary)
            }
            // Ends the Column content here, so the summary, tabs and lists are composed only once
            // a report exists and isAuditing is false.
            return@Column
        }

        // ── Summary Card ───────────────────────────────────────────
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding, vertical = 8.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = ResonanceColors.glassLight)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.Top
            ) {
                SummaryStat(label = "已体检曲目", value = currentReport.totalScanned.toString())
                // highlight only tints the number, and only for counts above zero. For example, 3
                // tag issues show "3" in the primary colour, while 0 shows in the normal text
                // colour.
                SummaryStat(label = "待清洗标签", value = currentReport.tagIssueCount.toString(), highlight = currentReport.tagIssueCount > 0)
                SummaryStat(label = "疑似重复", value = currentReport.duplicateGroupCount.toString(), highlight = currentReport.duplicateGroupCount > 0)
            }
        }

        // ── Tabs ───────────────────────────────────────────────────
        PrimaryTabRow(
            selectedTabIndex = selectedTab,
            containerColor = Color.Transparent,
            contentColor = ResonanceColors.primary,
            divider = {}
        ) {
            // The tab labels read the counts from the report rather than from list sizes, so they
            // match the summary card.
            Tab(
                selected = selectedTab == 0,
                onClick = { selectedTab = 0 },
                text = { Text("标签清洗建议 (${currentReport.tagIssueCount})") }
            )
            Tab(
                selected = selectedTab == 1,
                onClick = { selectedTab = 1 },
                text = { Text("版本与去重 (${currentReport.duplicateGroupCount})") }
            )
        }

        // ── Tab Content ────────────────────────────────────────────
        if (selectedTab == 0) {
            // The reloaded library after the callback is audited again so the counts and drafts
            // reflect the change. That new list also resets the ticks.
            TagCleaningView(
                list = currentReport.tagDrafts,
                onApplyTagClean = onApplyTagClean,
                modifier = Modifier.weight(1f).padding(horizontal = horizontalPadding)
            )
        } else {
            // The reloaded library after the deletion is audited again so the groups reflect it.
            // That new list also resets the ticks.
            DuplicateCleaningView(
                list = currentReport.duplicateGroups,
                onCleanDuplicates = onCleanDuplicates,
                modifier = Modifier.weight(1f).padding(horizontal = horizontalPadding)
            )
        }
    }
}

/**
 * Stacks a large bold value above a small dimmed label; the summary row uses three of these.
 */
@Composable
private fun SummaryStat(label: String, value: String, highlight: Boolean = false) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = value,
            color = if (highlight) ResonanceColors.primary else ResonanceColors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = label,
            color = ResonanceColors.dim,
            fontSize = 12.sp
        )
    }
}

/**
 * Lists each draft with a checkbox and sends the ticked drafts to onApplyTagClean. Ticks start
 * from each draft's selected flag and are held as a map from trackId to Boolean. The map is
 * remembered against list, so a list that differs by equality discards all ticks and reseeds them.
 */
@Composable
private fun TagCleaningView(
    list: List<CleanTagDraft>,
    onApplyTagClean: (List<CleanTagDraft>) -> Unit,
    modifier: Modifier = Modifier
) {
    // An empty list shows only the all-clear message and returns before any tick state is
    // remembered.
    if (list.isEmpty()) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(48.dp), tint = ResonanceColors.positive)
                Spacer(modifier = Modifier.height(12.dp))
                Text("所有歌曲标签均规范整洁，无需清洗！", color = ResonanceColors.muted, fontSize = 14.sp)
            }
        }
        return
    }

    // Default selection from drafts initially
    val checkedMap = remember(list) { mutableStateOf(list.associate { it.trackId to it.selected }) }

    // checkedMap wraps a read-only map in MutableState, and every change writes a whole new map so
    // the state notices it and recomposes the rows and the button count. If two drafts share a
    // trackId, associate keeps the later one's flag.
    Column(modifier = modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        // Controls row
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("勾选以应用规范化修正", color = ResonanceColors.dim, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Select-all and clear-all rebuild the map from list, so they reach every draft,
                // including rows not yet scrolled into view.
                TextButton(onClick = {
                    checkedMap.value = list.associate { it.trackId to true }
                }) {
                    Text("全选", fontSize = 12.sp, color = ResonanceColors.primary)
                }
                TextButton(onClick = {
                    checkedMap.value = list.associate { it.trackId to false }
                }) {
                    Text("全清", fontSize = 12.sp, color = ResonanceColors.muted)
                }
            }
        }

        // Tag cleaning list
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // trackId doubles as the lazy key, so list must not repeat a trackId, since LazyColumn
            // rejects duplicate keys at runtime. Stable keys also keep each row bound to its draft
            // when the list shifts.
            items(list.size, key = { list[it].trackId }) { index ->
                val draft = list[index]
                // A trackId missing from the map reads as unticked.
                val isChecked = checkedMap.value[draft.trackId] ?: false
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                        // Shows the current title, falling back to the suggested title and then to
                        // a placeholder. For example, a blank originalTitle with suggestedTitle
                        // "Intro" shows "Intro".
                        Text(
                            text = draft.originalTitle.ifBlank { draft.suggestedTitle.ifBlank { "未知曲名" } },
                            color = ResonanceColors.textPrimary,
                            fontSize = 12.sp,
                            maxLines = 1
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        // Previews the result as artist - title · album, followed by the reason in
                        // full-width brackets, capped at two lines.
                        Text(
                            text = "${draft.suggestedArtist} - ${draft.suggestedTitle} · ${draft.suggestedAlbum}（${draft.reason}）",
                            color = ResonanceColors.primary.copy(alpha = 0.75f),
                            fontSize = 10.sp,
                            maxLines = 2,
                            lineHeight = 14.sp
                        )
                    }
                    // Copies the map, sets only this draft's entry, and stores the copy. Writing a
                    // new value back into checkedMap is what triggers recomposition.
                    Checkbox(
                        checked = isChecked,
                        onCheckedChange = {
                            val newMap = checkedMap.value.toMutableMap()
                            newMap[draft.trackId] = it
                            checkedMap.value = newMap
                        },
                        colors = CheckboxDefaults.colors(
                            checkedColor = ResonanceColors.primary,
                            uncheckedColor = ResonanceColors.inputBorder
                        )
                    )
                }
            }
        }

        // Action slot
        val actualSelectedCount = checkedMap.value.values.count { it }
        // The count tallies the true values in the map, which holds one entry per distinct
        // trackId. For example, three drafts ticked true, false, true give 2, which enables the
        // button and labels it "(2 首)". On click the drafts are filtered from list in list order,
        // so the callback receives whole CleanTagDraft objects rather than ids.
        Button(
            onClick = {
                val toApply = list.filter { checkedMap.value[it.trackId] == true }
                onApplyTagClean(toApply)
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 12.dp),
            enabled = actualSelectedCount > 0,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ResonanceColors.primary, contentColor = ResonanceColors.canvas)
        ) {
            Icon(Icons.Default.CleaningServices, null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text("应用规范化修正 ($actualSelectedCount 首)")
        }
    }
}

/**
 * Shows each duplicate group with a checkbox per track and sends the ticked Track objects to
 * onCleanDuplicates. Ticks are a set of track ids seeded from every group's selectedToCleanIds.
 * The set is remembered against list, so a list that differs by equality reseeds it.
 */
@Composable
private fun DuplicateCleaningView(
    list: List<DuplicateGroup>,
    onCleanDuplicates: (List<Track>) -> Unit,
    modifier: Modifier = Modifier
) {
    // As in the tag view, an empty list shows the all-clear message and returns before any state
    // is remembered.
    if (list.isEmpty()) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(48.dp), tint = ResonanceColors.positive)
                Spacer(modifier = Modifier.height(12.dp))
                Text("未发现歌名、歌手和时长相同的疑似重复项", color = ResonanceColors.muted, fontSize = 14.sp)
            }
        }
        return
    }

    // Pre-select duplicates marked as recommended to clean by engine
    val selectedIds = remember(list) { mutableStateOf(list.flatMap { it.selectedToCleanIds }.toSet()) }
    // Maps id to Track across all groups so ticked ids can be turned back into tracks. If the same
    // id appears in two groups, associateBy keeps the last one.
    val allTracks = remember(list) { list.flatMap { it.tracks }.associateBy { it.id } }

    Column(modifier = modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        // Controls
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 8.dp)
        ) {
            Text(
                text = "相同信息不代表相同录音，请核对版本后手动选择；容器格式不代表实际音质",
                color = ResonanceColors.dim,
                fontSize = 12.sp
            )
            // Clears the ticks in every group at once. No select-all counterpart is offered here,
            // so re-ticking is done row by row.
            TextButton(
                onClick = {
                    selectedIds.value = emptySet()
                },
                modifier = Modifier.align(Alignment.End)
            ) {
                Text("取消所有勾选", fontSize = 12.sp, color = ResonanceColors.muted)
            }
        }

        // Duplicates list
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The group key is the lazy key, so keys must be distinct across groups.
            items(list.size, key = { list[it].key }) { index ->
                val group = list[index]
                // The header reads title and artist from the group's first track, so every group
                // needs at least one track; first() throws on an empty list.
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Group Header
                    Text(
                        text = "「${group.tracks.first().title}」 - ${group.tracks.first().artist}",
                        color = ResonanceColors.primary,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )

                    // Tracks
                    group.tracks.forEach { track ->
                        val isSelected = selectedIds.value.contains(track.id)
                        // Only tracks whose id equals recommendedToKeepId get the label, the
                        // raised surface and the border. Ticking is not blocked for them, so a
                        // recommended track can still be selected for deletion.
                        val badge = if (track.id == group.recommendedToKeepId) "建议保留" else null
                        val isRecommended = group.recommendedToKeepId == track.id

                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = if (isRecommended) ResonanceColors.raised else Color.Transparent,
                            border = if (isRecommended) BorderStroke(1.dp, ResonanceColors.primary.copy(alpha = 0.45f)) else null
                        ) {
                            Row(
                                modifier = Modifier.padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Uses the same copy-then-store pattern as the tag view, on a set.
                                // Adding an id that is already present, or removing an absent one,
                                // leaves the contents unchanged.
                                Checkbox(
                                    checked = isSelected,
                                    onCheckedChange = {
                                        val newSet = selectedIds.value.toMutableSet()
                                        if (it) newSet.add(track.id) else newSet.remove(track.id)
                                        selectedIds.value = newSet
                                    },
                                    colors = CheckboxDefaults.colors(
                                        checkedColor = ResonanceColors.notice,
                                        uncheckedColor = ResonanceColors.inputBorder
                                    )
                                )
                                
                                Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Title and artist are nullable on Track, so each falls
                                        // back to a placeholder. weight(1f, fill = false) lets a
                                        // long title shrink to make room for the badge without
                                        // stretching a short one.
                                        Text(
                                            text = track.title ?: "未知曲名",
                                            color = ResonanceColors.textPrimary,
                                            fontSize = 12.sp,
                                            maxLines = 1,
                                            modifier = Modifier.weight(1f, fill = false)
                                        )
                                        if (badge != null) {
                                            Spacer(modifier = Modifier.width(6.dp))
                                            Text(
                                                text = badge,
                                                color = if (isRecommended) ResonanceColors.canvas else ResonanceColors.dim,
                                                fontSize = 9.sp,
                                                modifier = Modifier
                                                    .border(
                                                        BorderStroke(1.dp, if (isRecommended) ResonanceColors.primary else ResonanceColors.inputBorder),
                                                        RoundedCornerShape(6.dp)
                                                    )
                                                    .background(
                                                        if (isRecommended) ResonanceColors.primary else ResonanceColors.glassLight,
                                                        RoundedCornerShape(6.dp)
                                                    )
                                                    .padding(horizontal = 4.dp, vertical = 1.dp)
                                            )
                                        }
                                    }
                                    Text(
                                        text = track.artist ?: "未知歌手",
                                        color = ResonanceColors.muted,
                                        fontSize = 10.sp,
                                        maxLines = 1
                                    )
                                    Spacer(modifier = Modifier.height(2.dp))
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Box(
                                            modifier = Modifier
                                                .background(ResonanceColors.inputBorder, RoundedCornerShape(4.dp))
                                                .padding(horizontal = 4.dp, vertical = 1.dp)
                                        ) {
                                            // The chip shows the MIME subtype in upper case, taken
                                            // from displayFormatLabel below.
                                            Text(track.displayFormatLabel(), color = ResonanceColors.muted, fontSize = 8.sp)
                                        }
                                        Spacer(modifier = Modifier.width(4.dp))
                                        // durationText is shown exactly as Track provides it.
                                        Text(
                                            text = "时长: ${track.durationText}",
                                            color = ResonanceColors.dim,
                                            fontSize = 9.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Clean action
        val selectedTracksToClean = selectedIds.value.mapNotNull { allTracks[it] }
        // selectedTracksToClean maps the ticked ids through allTracks and drops any id that no
        // listed track carries. The count and the callback therefore include only tracks shown on
        // screen, in the set's iteration order. The button stays disabled until at least one id
        // resolves to a track.
        Button(
            onClick = { onCleanDuplicates(selectedTracksToClean) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 12.dp),
            enabled = selectedTracksToClean.isNotEmpty(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ResonanceColors.notice, contentColor = ResonanceColors.canvas)
        ) {
            Icon(Icons.Default.DeleteSweep, null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
            // The label matches what the callback will receive; for example, two resolved ids show
            // "(2 首)" and pass two tracks.
            Text("确认删除所选音频 (${selectedTracksToClean.size} 首)")
        }
    }
}

/** The container named by the MIME type, e.g. "audio/flac" gives "FLAC". */
private fun Track.displayFormatLabel(): String = mimeType.substringAfter('/').uppercase()
