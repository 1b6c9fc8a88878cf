/*
 * Applies the selected relink matches through an AudioRelinkSession, calls onReload, posts a
 * summary message, then clears the pending matches.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

import com.velvonor.player.application.AudioRelinkSession
import com.velvonor.player.model.AudioRelinkMatch
import com.velvonor.player.platform.LibraryServices

internal suspend fun MusicFeatureController.applyAudioRelinkPlan(
    plan: List<AudioRelinkMatch>,
    selected: MutableState<Set<String>>,
    matches: MutableState<List<AudioRelinkMatch>?>,
    applying: MutableState<Boolean>,
) {
    try {
        val session = AudioRelinkSession(services as LibraryServices)
        val selectedPlan = plan.filter { it.track.id in selected.value }
        val (count, failures) = session.apply(selectedPlan)
        onReload()
        // The count always appears; at most five failures are appended, joined by a separator, and
        // only when any exist.
        message = "已修复 $count 首" + if (failures.isEmpty()) "" else "；未完成：${failures.take(5).joinToString("；")}"
        matches.value = null
    } finally {
        // Reset in finally so the busy flag clears whether apply succeeds or throws.
        applying.value = false
    }
}
