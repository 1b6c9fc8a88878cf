/*
 * Declares the suspending contract for an AI music assistant: managing sources, searching and
 * importing songs and videos, lyrics, covers, recommendations, chat sessions and settings. Shared
 * progress is exposed through one StateFlow rather than through return values alone. Seven members
 * have default bodies, so an implementation may omit them. Of these, some return null, an empty
 * list or an ERROR result, two do nothing, and two throw. Apart from state, cancel and
 * feedbackFor, every member is a suspend function and must be called from a coroutine.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiImage
import com.velvonor.player.model.AssistantMessage
import com.velvonor.player.model.BiliQrPollResult
import com.velvonor.player.model.BiliQrPollStatus
import com.velvonor.player.model.BiliQrSession
import com.velvonor.player.model.BilibiliVideo
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.MusicCleanupReport
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.MusicSourceInfo
import com.velvonor.player.model.MusicStorageReport
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.ScreenshotImportDraft
import com.velvonor.player.model.ScreenshotPlaylistDraft
import com.velvonor.player.model.SourceSong
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest

import kotlinx.coroutines.flow.StateFlow

/**
 * Callers of the members with defaults must handle null, empty lists, ERROR status and
 * IllegalStateException, because an implementation may simply inherit them.
 */
interface MusicAssistantServices {
    /**
     * As a StateFlow, it gives each new collector the latest MusicAssistantState right away, and
     * its value can be read without suspending.
     */
    val state: StateFlow<MusicAssistantState>
    /**
     * A null result by default means QR login is unavailable, so callers must check it before they
     * have any key to poll with.
     */
    suspend fun createBilibiliQrSession(): BiliQrSession? = null
    /**
     * The default never throws; it returns ERROR status with a fixed message, so callers see the
     * failure through the status rather than as an exception.
     */
    suspend fun pollBilibiliQrStatus(qrcodeKey: String): BiliQrPollResult = BiliQrPollResult(BiliQrPollStatus.ERROR, message = "不支持该操作")
    suspend fun installSourceUrl(url: String): List<MusicSourceInfo>
    /**
     * Returning an empty list by default is not the same as a failure: it means nothing was
     * restored.
     */
    suspend fun restoreBuiltinSources(): List<MusicSourceInfo> = emptyList()
    suspend fun confirmScreenshotImport(draftId: String, playlists: List<ScreenshotPlaylistDraft>)
    suspend fun discardScreenshotImport()
    /**
     * The default is a no-op, so drafts are dropped silently unless an implementation overrides
     * this.
     */
    suspend fun saveScreenshotImportDraft(draft: ScreenshotImportDraft) = Unit
    suspend fun searchSources(query: String): List<SourceSong>
    suspend fun prepareSourcePreview(song: SourceSong): String
    suspend fun clearSourcePreview()
    suspend fun importSourceSong(song: SourceSong, playlistId: String? = null): Track
    suspend fun importVideo(request: VideoImportRequest): Track
    suspend fun inspectVideo(link: String): BilibiliVideo
    /**
     * Duplicate checking is opt-in and off unless the caller passes true.
     */
    suspend fun storageReport(checkDuplicates: Boolean = false): MusicStorageReport
    /**
     * Cleanup leaves saved items alone unless includeSaved is true.
     */
    suspend fun cleanupDownloads(ids: List<String>, includeSaved: Boolean = false): MusicCleanupReport
    suspend fun retain(trackId: String)
    suspend fun restoreDownload(trackId: String): Track
    suspend fun cachedSynchronizedLyrics(track: Track): Lyrics?
    suspend fun generateSynchronizedLyrics(track: Track, lyrics: Lyrics? = null): Lyrics
    suspend fun saveLyricOffset(track: Track, lyrics: Lyrics, deltaMs: Long): Lyrics
    suspend fun setCover(track: Track, path: String): Track
    /**
     * force defaults to true here, while translate defaults it to false, so a bare matchCover call
     * requests a forced match.
     */
    suspend fun matchCover(track: Track, force: Boolean = true): Track
    suspend fun matchMissingCovers()
    suspend fun matchVideoCovers()
    suspend fun translate(track: Track, lyrics: Lyrics, language: String, force: Boolean = false): Lyrics
    suspend fun cachedTranslation(lyrics: Lyrics, language: String): Lyrics?
    suspend fun updateLibrarySnapshot(tracks: List<Track>, playlists: List<Playlist>)
    suspend fun updateUiContext(player: PlayerState, destination: LibraryDestination)
    suspend fun chat(message: String, images: List<AiImage> = emptyList())
    suspend fun completeText(messages: List<AssistantMessage>, maxTokens: Int): String
    suspend fun testConnection(connection: AiConnection): String
    /**
     * Unlike most members, this does not suspend, so it can be called from outside a coroutine.
     */
    fun cancel()
    suspend fun acknowledgeAction(id: String)
    suspend fun recommend(force: Boolean = false)
    suspend fun replaceRecommendation(track: Track)
    suspend fun refreshAudioFeatures(tracks: List<Track>) = Unit
    /**
     * When not overridden, this throws IllegalStateException via error(), whereas
     * refreshAudioFeatures above silently does nothing.
     */
    suspend fun analyzeAudioFeatures(tracks: List<Track>): Unit = error("当前平台不支持本地节拍分析")
    /**
     * Being non-suspending, an implementation must answer this without suspending.
     */
    fun feedbackFor(track: Track): RecommendationFeedback
    suspend fun setRecommendationVote(track: Track, vote: RecommendationVote)
    suspend fun dislike(track: Track, reason: String = "")
    suspend fun recordDislikeReason(track: Track, reason: String)
    suspend fun saveRecommendationComment(track: Track, comment: String)
    suspend fun createSession(title: String = "新对话"): String
    suspend fun switchSession(sessionId: String)
    suspend fun deleteSession(sessionId: String)
    suspend fun clearCurrentSession()
    suspend fun saveToPlaylist(trackIds: List<String>, playlistId: String? = null, newName: String? = null): String
    suspend fun installSource(text: String): MusicSourceInfo
    suspend fun enableSource(id: String, enabled: Boolean)
    suspend fun removeSource(id: String)
    suspend fun retryTask(id: String)
    suspend fun retryFailedTasks(ids: List<String>)
    suspend fun settings(): MusicFeatureSettings
    suspend fun saveSettings(settings: MusicFeatureSettings)
    /**
     * The default throws IllegalStateException via error(), so an assistant without deletion
     * support fails loudly instead of ignoring the confirmation.
     */
    suspend fun confirmAudioDeletion(requestId: String, confirmed: Boolean): Unit = error("当前助手不支持音频删除确认")
}
