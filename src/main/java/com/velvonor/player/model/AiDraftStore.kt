/*
 * Keeps at most one connection draft per provider in a process-wide concurrent map; save replaces
 * the earlier draft.
 */
package com.velvonor.player.model

import java.util.concurrent.ConcurrentHashMap

object AiDraftStore {
    private val drafts = ConcurrentHashMap<AiProvider, AiConnectionDraft>()

    fun get(provider: AiProvider): AiConnectionDraft? = drafts[provider]

    fun save(provider: AiProvider, draft: AiConnectionDraft) {
        drafts[provider] = draft
    }

    fun clear(provider: AiProvider) {
        drafts.remove(provider)
    }

    fun clearAll() {
        drafts.clear()
    }
}
