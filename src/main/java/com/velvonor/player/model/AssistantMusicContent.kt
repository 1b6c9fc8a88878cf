package com.velvonor.player.model

import java.net.URI

/** A chat message's text, with the library tracks it names shown as an attachment below it. */
data class AssistantMusicContent(
    val text: String,
    val tracks: List<Track>,
)

private val trackReference = Regex("""\[([^\[\]\s]+)]""")

/**
 * Finds the library tracks that a reply names by id in square brackets, the form the assistant
 * gives ids in ("歌名[id]"). Known ids are dropped from the shown text and listed once each in
 * order; brackets holding anything else, such as link text, stay as written.
 */
fun resolveAssistantMusic(content: String, byId: Map<String, Track>): AssistantMusicContent {
    val tracks = trackReference.findAll(content).mapNotNull { byId[it.groupValues[1]] }.distinctBy { it.id }.toList()
    if (tracks.isEmpty()) return AssistantMusicContent(content, emptyList())
    val text = trackReference.replace(content) { match -> if (match.groupValues[1] in byId) "" else match.value }
    return AssistantMusicContent(text, tracks)
}

/** Only absolute http and https links with a host leave the app from an assistant reply. */
fun isAssistantWebLink(uri: String): Boolean = runCatching {
    val parsed = URI(uri.trim())
    parsed.scheme?.lowercase() in setOf("http", "https") && !parsed.host.isNullOrBlank()
}.getOrDefault(false)
