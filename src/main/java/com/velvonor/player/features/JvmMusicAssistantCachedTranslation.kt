/*
 * Looks up a cached lyrics translation by a hash of the line texts and the trimmed target
 * language, returning null on any miss or mismatch.
 */
package com.velvonor.player.features

import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.withTranslation

internal fun JvmMusicAssistant.cachedTranslation(
    lyrics: Lyrics,
    language: String
): Lyrics? {
    val normalized = language.trim().take(40)
    val digest = MusicJsonStore.hash(lyrics.lines.joinToString("\n") { it.text })
    val json = store.cache("translation-v1:$digest:$normalized") ?: return null
    val array = json.optJSONArray("lines") ?: return null
    if (array.length() != lyrics.lines.size) return null
    // Any read or merge error yields null instead of throwing.
    return runCatching {
        val translations = (0 until array.length()).map(array::getString)
        lyrics.withTranslation(translations, normalized)
    }.getOrNull()
}
