package com.velvonor.player.platform

import com.velvonor.player.model.Track

/** Merged local tracks plus a map from each merged-away track id to the id that replaced it. */
data class AndroidLocalCatalog(
    val tracks: List<Track>,
    val aliases: Map<String, String>,
) {
    fun resolve(id: String): String = aliases[id] ?: id

    /**
     * Returns the owner plus every id aliased to it; an unknown id gives just itself.
     */
    fun equivalentIds(id: String): Set<String> {
        val owner = resolve(id)
        return aliases.filterValues { it == owner }.keys + owner
    }
}
