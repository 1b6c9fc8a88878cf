/*
 * Describes a problem together with its origin, and decides whether it still applies to the
 * current track and request.
 */
package com.velvonor.player.platform

data class PlaybackIssue(
    val message: String,
    val source: Source = Source.Playback,
    val trackId: String? = null,
    val requestId: Long? = null
) {
    val interruptsPlayback: Boolean
        get() = source == Source.Playback

    /**
     * Non-playback issues always match. A playback issue with track "a" and request 5 matches only
     * current track "a" with request 5, while a null requestId accepts any request.
     */
    fun matches(currentTrack: String?, currentRequest: Long?): Boolean {
        if (!interruptsPlayback) return true
        if (trackId != null && trackId != currentTrack) return false
        val requested = requestId ?: return true
        return currentRequest != null && requested == currentRequest
    }

    enum class Source {
        Playback,
        Preview,
        Statistics,
        Preferences
    }
}
