/*
 * Closed set of things a share card can show: a playlist or a taste persona.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Playlist
import com.velvonor.player.model.TastePersona

sealed class ShareCardContent {
    data class PlaylistCard(val playlist: Playlist) : ShareCardContent()
    data class PersonaCard(val persona: TastePersona) : ShareCardContent()
}
