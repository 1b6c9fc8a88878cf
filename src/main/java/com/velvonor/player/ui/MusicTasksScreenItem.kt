/*
 * Builds the row renderer for a lazy list of task groups: the returned lambda takes an index,
 * reads that group's root entry and draws a card with its title, progress, status, retry buttons
 * and an expandable step list. Shared state comes from the caller: assistantState disables every
 * retry button while a task runs, and paidRetry is handed to each retry action factory. Callbacks
 * are cached with remember, so recomposition reuses them until their keys change.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.MusicTaskEntry
import com.velvonor.player.model.MusicTaskGroup
import com.velvonor.player.model.MusicTaskOutcome
import com.velvonor.player.platform.MusicAssistantServices

/**
 * The function itself is not composable; it returns composable item content, and any index outside
 * items throws on lookup.
 */
fun MusicTasksScreenItem(
    items: List<MusicTaskGroup>,
    assistant: MusicAssistantServices,
    feature: MusicFeatureController,
    paidRetry: MutableState<MusicTaskEntry?>,
    assistantState: State<MusicAssistantState>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val group = items[index]
    val entry = group.root
    val expanded = remember(entry.id) { mutableStateOf(false) }
    Surface(
                shape = MaterialTheme.shapes.medium,
                color = ResonanceColors.glassLight,
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(entry.title, style = MaterialTheme.typography.titleMedium)
                    // The processed-count line appears only when total is positive; with completed
                    // 3 and total 10 it reads 已处理 3 / 10, then the detail text.
                    if (entry.progress.total > 0) {
                        Text(
                            "已处理 ${entry.progress.completed} / ${entry.progress.total} · ${entry.progress.detail}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (group.steps.isNotEmpty()) {
                        // Counts only steps whose outcome is Completed, while the failure count is
                        // read from group.failures; four steps with three completed and one
                        // failure show 3 and 1.
                        val completed = group.steps.count { it.outcome == MusicTaskOutcome.Completed }
                        Text(
                            "步骤完成 $completed · 可重试异常 ${group.failures.size}",
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    // A running root shows live progress with a cancel control instead of the
                    // status text and retry button.
                    if (entry.outcome == MusicTaskOutcome.Running) {
                        val progress = entry.progress
                        // Caching the bound reference per assistant hands MusicTaskProgress the
                        // same callback across recompositions.
                        val cancelTask = remember(assistant) { assistant::cancel }
                        MusicTaskProgress(progress, cancelTask)
                    } else {
                        // Running is handled above, so the fallback covers every outcome not named
                        // here.
                        val statusText = when (entry.outcome) {
                            MusicTaskOutcome.Completed -> "已完成"
                            MusicTaskOutcome.Cancelled -> "已取消"
                            MusicTaskOutcome.Interrupted -> "上次处理被中断"
                            else -> "未完成"
                        }
                        Text(statusText, style = MaterialTheme.typography.labelMedium)
                        if (entry.message.isNotBlank()) Text(entry.message, style = MaterialTheme.typography.bodySmall)
                        // Only retryable entries that did not complete get a button, and it is
                        // disabled whenever assistantState reports any task running.
                        if (entry.retryable && entry.outcome != MusicTaskOutcome.Completed) {
                            // syncLyrics may be billed, so it goes through paidRetry; other kinds retry at once.
                            val retry = remember(entry, feature, assistant) { paidRetryAction(entry, feature, paidRetry, assistant) }
                            TextButton(
                                onClick = retry,
                                enabled = !assistantState.value.task.running,
                            ) {
                                RetryLabel(entry)
                            }
                        }
                    }
                    // Lyrics sync failures are left out of the batch retry.
                    val organizeFailures = group.failures.filterNot { it.kind == "syncLyrics" }
                    // The batch button appears only if a failure remains once syncLyrics failures
                    // are removed.
                    if (organizeFailures.isNotEmpty()) {
                        // remember compares keys by equality, so a newly filtered but equal list
                        // keeps the cached action.
                        val retryAll = remember(feature, assistant, organizeFailures) { freeFailuresRetryAction(feature, assistant, organizeFailures) }
                        TextButton(onClick = retryAll, enabled = !assistantState.value.task.running) { FreeFailuresLabel(organizeFailures) }
                    }
                    if (group.steps.isNotEmpty()) {
                        // Keyed on the state object, which is recreated when entry.id changes, so
                        // the flag and its toggle reset together.
                        val toggle = remember(expanded) { { expanded.value = !expanded.value } }
                        TextButton(onClick = toggle) { Text(if (expanded.value) "隐藏步骤" else "查看步骤") }
                        if (expanded.value) {
                            group.steps.forEach { step ->
                                HorizontalDivider()
                                Text(step.title, style = MaterialTheme.typography.titleSmall)
                                // The message follows a separator only when it is not blank.
                                Text(step.outcome.toUserLabel() + (if (step.message.isBlank()) "" else " · ${step.message}"), style = MaterialTheme.typography.bodySmall)
                                // Only steps found in group.failures, compared by equality, get
                                // their own retry button.
                                if (group.failures.contains(step)) {
                                    // Step retries receive the same paidRetry state as the root
                                    // retry.
                                    val stepRetry = remember(step, feature, assistant) { RetryAction(step, feature, paidRetry, assistant) }
                                    TextButton(
                                        onClick = stepRetry,
                                        enabled = !assistantState.value.task.running,
                                    ) {
                                        RetryStepLabel(step)
                                    }
                                }
                            }
                        }
                    }
                }
            }
}
