package com.velvonor.player.ui

import com.velvonor.player.model.AssistantSession

import java.util.Comparator

// Orders sessions by most recently updated first.
internal class AssistantSessionRecencyComparator : Comparator<AssistantSession> {
    /**
     * b is compared before a, so larger updatedAt values sort first.
     */
    override fun compare(a: AssistantSession, b: AssistantSession): Int = compareValues(b.updatedAt, a.updatedAt)
}
