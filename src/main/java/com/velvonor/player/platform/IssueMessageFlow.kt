/*
 * Maps a PlaybackIssue flow to its message strings, collecting upstream only when this flow is
 * collected.
 */
package com.velvonor.player.platform

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IssueMessageFlow(
    private val upstream: Flow<PlaybackIssue>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { issue -> collector.emit(issue.message) }
    }
}
