/*
 * Wraps each upstream string as a PlaybackIssue with the Statistics source, emitting one issue per
 * message while being collected.
 */
package com.velvonor.player.platform

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StatisticsIssueFlow(
    private val upstream: Flow<String>,
) : Flow<PlaybackIssue> {
    override suspend fun collect(collector: FlowCollector<PlaybackIssue>) {
        upstream.collect { message -> collector.emit(PlaybackIssue(message, PlaybackIssue.Source.Statistics)) }
    }
}
