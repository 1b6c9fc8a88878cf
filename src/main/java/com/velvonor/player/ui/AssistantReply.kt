/*
 * Renders an assistant's markdown reply and a collapsible list of research steps. AssistantReply
 * wraps the outer link handler so that links clicked inside the rendered markdown pass through
 * isAssistantWebLink first. AssistantResearchSteps keeps a local expanded flag, keyed on the first
 * step's id. It shows up to six of the latest steps, each with an outcome icon, a title, an
 * optional file name and, for failures, the step's message.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.rememberMarkdownState
import com.velvonor.player.model.MusicTaskEntry
import com.velvonor.player.model.MusicTaskOutcome
import com.velvonor.player.model.isAssistantWebLink

@Composable
fun AssistantReply(
    content: String,
    modifier: Modifier = Modifier,
) {
    val uriHandler = LocalUriHandler.current
    // Only web links from the reply are forwarded to the outer handler.
    val markdownUriHandler = remember(uriHandler) {
        object : UriHandler {
            override fun openUri(uri: String) {
                if (isAssistantWebLink(uri)) {
                    uriHandler.openUri(uri)
                }
            }
        }
    }
    // The state is keyed on content, so a new reply string is parsed again.
    val markdownState = rememberMarkdownState(content, retainState = true)
    // The override applies only inside this subtree, so link clicks elsewhere in the app still
    // reach the unfiltered handler.
    CompositionLocalProvider(LocalUriHandler provides markdownUriHandler) {
        SelectionContainer(modifier = modifier) {
            // The loading and error slots fall back to the raw content as plain text, so the reply
            // is never blank while parsing or if parsing fails.
            Markdown(
                markdownState = markdownState,
                typography = markdownTypography(
                    h1 = MaterialTheme.typography.titleLarge,
                    h2 = MaterialTheme.typography.titleMedium,
                    h3 = MaterialTheme.typography.titleMedium,
                ),
                modifier = Modifier.fillMaxWidth(),
                loading = { Text(text = content, modifier = it) },
                error = { Text(text = content, modifier = it) },
            )
        }
    }
}

@Composable
fun AssistantResearchSteps(
    steps: List<MusicTaskEntry>,
    isSearching: Boolean,
) {
    // With an empty list the key is null. When the first entry's id changes, remember discards the
    // old flag and the list starts collapsed again.
    val latestStepId = steps.firstOrNull()?.id
    var expanded by remember(latestStepId) { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        TextButton(onClick = { expanded = !expanded }) {
            // isSearching is checked before expanded, so during a search the label always shows
            // the full count, whatever the flag is.
            val summary = when {
                isSearching -> "正在检索 · ${steps.size} 项步骤"
                expanded -> "收起检索过程"
                else -> "查看检索过程 · ${steps.size} 项步骤"
            }
            Text(text = summary)
        }
        // The rows are forced visible while searching, even if the user has collapsed them.
        if (isSearching || expanded) {
            // Only the last six entries are drawn, while the summary counts all of them. For
            // example, with 10 steps only the 5th through the 10th appear.
            steps.takeLast(6).forEach { step ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        imageVector = when (step.outcome) {
                            MusicTaskOutcome.Completed -> Icons.Default.Check
                            MusicTaskOutcome.Running -> Icons.Default.MoreHoriz
                            else -> Icons.Default.Close
                        },
                        contentDescription = when (step.outcome) {
                            MusicTaskOutcome.Completed -> "已完成"
                            MusicTaskOutcome.Running -> "进行中"
                            MusicTaskOutcome.Cancelled -> "已取消"
                            else -> "未完成"
                        },
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The weight gives the text column all the width left after the 18dp icon and
                    // the 8dp gap.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = step.title, style = MaterialTheme.typography.labelMedium)
                        // A blank file name is skipped, not shown as an empty line.
                        if (step.progress.fileName.isNotBlank()) {
                            Text(
                                text = step.progress.fileName,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Only Failed steps show their message, so a cancelled step shows just its
                        // title and file name.
                        if (step.outcome == MusicTaskOutcome.Failed) {
                            Text(
                                text = step.message,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
