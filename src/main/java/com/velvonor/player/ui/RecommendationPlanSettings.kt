/*
 * Edits the recommendation plan from the controller's current settings snapshot. The switches and
 * mode chips each save a copy of that snapshot at once, with one field changed. The three number
 * fields keep their own text state, and only their save buttons parse, clamp and store the
 * numbers. The schedule status is drawn last.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.RecommendationMode
import com.velvonor.player.tutorial.TutorialTarget

/**
 * The daily recommendation plan: on or off, background runs, unmetered networks only, interval and
 * count, the mode and the days a song is not repeated; saved through [MusicFeatureController.save].
 * The numbers keep the ranges their hints show, as the settings codec does when it reads them.
 */
@Composable
internal fun RecommendationPlanSettings(controller: MusicFeatureController) {
    val settings = controller.settings
    // Keying remember on the saved value resets the text whenever intervalHours changes.
    // Otherwise, unsaved typing survives recomposition.
    var hours by remember(settings.intervalHours) { mutableStateOf(settings.intervalHours.toString()) }
    var count by remember(settings.recommendationCount) { mutableStateOf(settings.recommendationCount.toString()) }
    var days by remember(settings.recommendationCooldownDays) { mutableStateOf(settings.recommendationCooldownDays.toString()) }
    // A local composable gives the three switches one shared row layout. The label takes all free
    // width, which pushes the switch to the end.
    @Composable
    fun toggle(label: String, checked: Boolean, change: (Boolean) -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, change)
    }
    Column(Modifier.tutorialTarget(TutorialTarget.RecommendationSettings)) {
        // Each toggle copies the current settings snapshot, so numbers typed into the fields but
        // not saved are not included.
        toggle("自动推荐并下载", settings.recommendationsEnabled) { controller.save(settings.copy(recommendationsEnabled = it)) }
        toggle("后台运行", settings.backgroundRecommendations) { controller.save(settings.copy(backgroundRecommendations = it)) }
        toggle("仅在不计费网络自动下载", settings.recommendationsUnmeteredOnly) { controller.save(settings.copy(recommendationsUnmeteredOnly = it)) }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // There is one chip per RecommendationMode entry. The selected chip is the one equal to
        // the saved mode, and tapping a chip saves that mode at once.
        RecommendationMode.entries.forEach { FilterChip(settings.recommendationMode == it, { controller.save(settings.copy(recommendationMode = it)) }, label = { Text(it.label) }) }
    }
    OutlinedTextField(hours, { hours = it }, Modifier.fillMaxWidth(), label = intervalHoursHint, singleLine = true)
    OutlinedTextField(count, { count = it }, Modifier.fillMaxWidth(), label = perRunCountHint, singleLine = true)
    // Interval and count are saved together. Text that does not parse keeps the saved value, and
    // numbers outside the range are clamped. For example, 200 hours becomes 168, 0 becomes 1, and
    // a count of 50 becomes 30.
    Button({
        controller.save(settings.copy(
            intervalHours = hours.trim().toIntOrNull()?.coerceIn(1, 168) ?: settings.intervalHours,
            recommendationCount = count.trim().toIntOrNull()?.coerceIn(1, 30) ?: settings.recommendationCount,
        ))
    }, content = saveRecommendPlanLabel)
    OutlinedTextField(days, { days = it }, Modifier.fillMaxWidth(), label = repeatDaysHint, singleLine = true)
    // Cooldown days have a separate button and a range of 1 to 365. For example, " 400 " is
    // trimmed, parsed and clamped to 365, while "abc" keeps the saved days.
    Button({ controller.save(settings.copy(recommendationCooldownDays = days.trim().toIntOrNull()?.coerceIn(1, 365) ?: settings.recommendationCooldownDays)) }, content = saveCooldownLabel)
    RecommendationScheduleStatus(controller)
}
