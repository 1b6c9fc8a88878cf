/*
 * Bundles the controller, dialog state, services, draft, editable lists and selection into one
 * function object, so that a single invoke call hands them all to dismiss together.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.ScreenshotImportDraft
import com.velvonor.player.model.ScreenshotPlaylistDraft
import com.velvonor.player.platform.MusicAssistantServices

/** Calls dismiss with the captured dialog state. */
internal class DismissAction(
    private val feature: MusicFeatureController,
    private val state: State<MusicAssistantState>,
    private val assistant: MusicAssistantServices,
    private val draft: ScreenshotImportDraft,
    private val lists: MutableState<List<ScreenshotPlaylistDraft>>,
    private val selected: MutableState<Set<Pair<Int, Int>>>
) : () -> Unit {
    /**
     * Passes the MutableState holders themselves rather than their values, so dismiss can read and
     * replace the current lists and selection.
     */
    override fun invoke() {
        dismiss(feature, state, assistant, draft, lists, selected)
    }
}
