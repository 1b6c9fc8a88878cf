package com.velvonor.player.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.velvonor.player.features.OverlayFrame
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.AssistantAction
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.SourceSong
import com.velvonor.player.model.Track
import com.velvonor.player.model.withTranslation
import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.platform.PlatformServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MusicFeatureController(
    val services: PlatformServices,
    private val scope: CoroutineScope
) {
    /**
     * Settings writes go through this queue. A failed write only sets the message text: save() has
     * already put the new value into settings, and that value is not rolled back.
     */
    private val settingsWriter = PersistenceQueue(scope) { error ->
        message = "设置保存失败：${error.message}"
    }
    /**
     * Each pair is a counter and its job. Starting or cancelling increments the counter; a job
     * acts only while the counter still equals the value it captured at launch.
     */
    private var textLyricsGeneration = 0L
    private var textLyricsJob: Job? = null
    private var translationGeneration = 0L
    private var translationJob: Job? = null
    private var previewGeneration = 0
    private var previewJob: Job? = null
    private var recommendationPlayGeneration = 0L
    private var recommendationPlayJob: Job? = null
    var settings by mutableStateOf(MusicFeatureSettings())
    var loaded by mutableStateOf(false)
    var message by mutableStateOf("")
    var library by mutableStateOf<List<Track>>(emptyList())
    var playlists by mutableStateOf<List<Playlist>>(emptyList())
    var player by mutableStateOf(PlayerState())
    var lyrics by mutableStateOf<LyricsUiState>(LyricsUiState.Idle)
    var reasonTrack by mutableStateOf<Track?>(null)
    var translated by mutableStateOf<Lyrics?>(null)
    var translating by mutableStateOf(false)
    var translationError by mutableStateOf("")
    var generatedLyrics by mutableStateOf<Lyrics?>(null)
    var generatingLyrics by mutableStateOf(false)
    var generatingTextLyrics by mutableStateOf(false)
    var textLyricsError by mutableStateOf("")
    var showGenerateLyrics by mutableStateOf(false)
    var showVideoImport by mutableStateOf(false)
    var showOverlayPermissionPrompt by mutableStateOf(false)
    /**
     * Every callback defaults to a no-op, so until the host assigns them, steps such as reloading
     * or starting playback silently do nothing.
     */
    var onReload: suspend () -> Unit = {}
    var beforeTask: suspend () -> Unit = {}
    var onPlay: (Track, List<Track>) -> Unit = { _, _ -> }
    var onQueueNext: (Track) -> Unit = {}
    var onAppendQueue: (List<Track>) -> Unit = {}
    var onNavigate: (LibraryDestination) -> Unit = {}
    var onAction: suspend (AssistantAction) -> Unit = {}
    var onToggleBalance: () -> Unit = {}
    var onAudioPresetSelected: (AudioEffectPreset) -> Unit = {}
    var onPreampChange: (Float) -> Unit = {}
    var onCalibratedGain: (Float) -> Unit = {}

    /**
     * Collection lives as long as scope. snapshotFlow re-reads the three states after each
     * snapshot change and skips frames equal to the previous one.
     */
    init {
        // The floating lyrics window (outside the activity) gets the player, lyrics and settings shown here.
        scope.launch { snapshotFlow { OverlayFrame(player, lyrics, settings) }.collect { services.updateFloatingLyrics(it.player, it.lyrics, it.settings) } }
    }

    /**
     * Call at teardown so settings saves already queued are allowed to finish.
     */
    suspend fun finishPersistence() {
        settingsWriter.closeAndJoin()
    }
    var searchQuery by mutableStateOf("")
    var searchOnline by mutableStateOf(false)
    var searchFocusRequest by mutableStateOf(0)
    var hiddenScreenshotDraftId by mutableStateOf<String?>(null)
    var instantNavigation by mutableStateOf(false)
    var onlineResults by mutableStateOf<List<SourceSong>>(emptyList())
    var onlineResultQuery by mutableStateOf("")
    var onlineError by mutableStateOf("")
    var previewId by mutableStateOf<String?>(null)
    var unavailableOrigins by mutableStateOf(emptySet<String>())

    val assistant: MusicAssistantServices? get() = services.musicAssistant

    /**
     * Runs through launch(), so it also clears message and awaits beforeTask. The preview is
     * stopped because the result list it belongs to is replaced. The trimmed query is kept in
     * onlineResultQuery to tell which query the results answer. Without an assistant the result is
     * an empty list, not an error.
     */
    fun searchSources(query: String) = launch {
        stopPreview()
        onlineError = ""
        onlineResults = emptyList()
        onlineResultQuery = query.trim()
        try {
            onlineResults = assistant?.searchSources(onlineResultQuery).orEmpty()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            onlineError = error.message ?: "在线搜索未完成，请重试"
        }
    }

    /**
     * stopPreview() increments the counter and this line increments it again; for example 3
     * becomes 4 and then 5, and this job owns 5. previewId joins source and song ids, so source
     * "a" with song "7" gives "a:7".
     */
    fun startPreview(song: SourceSong) {
        stopPreview()
        val generation = ++previewGeneration
        previewId = "${song.sourceId}:${song.id}"
        previewJob = launch {
            try {
                // With no assistant, error() throws an IllegalStateException, which the catch
                // below handles like any other failure.
                val path = assistant?.prepareSourcePreview(song) ?: error("试听服务尚未准备好")
                // A preview replaced while its file was being prepared never starts playback.
                if (generation != previewGeneration) return@launch
                // Main playback is paused before the preview plays.
                services.setPlaying(false)
                services.previewAudio(path)
                // Previews run for at most 30 seconds, then fall through to the cleanup below.
                delay(30_000)
            } catch (error: Throwable) {
                if (generation == previewGeneration) {
                    services.stopAudioPreview()
                    previewId = null
                    withContext(NonCancellable) { assistant?.clearSourcePreview() }
                }
                // A stopped or replaced preview ends quietly instead of reaching launch's cancel handling.
                if (error !is CancellationException || generation == previewGeneration) throw error
            }
            // Normal end after the 30-second window; the same generation check keeps a newer
            // preview's audio and previewId untouched.
            if (generation == previewGeneration) {
                services.stopAudioPreview()
                previewId = null
                withContext(NonCancellable) { assistant?.clearSourcePreview() }
            }
        }
    }

    /**
     * Increments the counter before cancelling, so the cancelled job's catch sees a mismatch and
     * leaves the cleanup to this method. Clearing the prepared preview is launched separately
     * because this function does not suspend.
     */
    fun stopPreview() {
        previewGeneration += 1
        previewJob?.cancel()
        previewJob = null
        services.stopAudioPreview()
        previewId = null
        scope.launch { assistant?.clearSourcePreview() }
    }

    /**
     * A track with a null or blank sourceUri is first restored as a download. The queue handed to
     * onPlay then has that track replaced by the restored copy, matched by id, with other entries
     * unchanged. A track with a sourceUri plays at once. A new call cancels any restore still
     * running.
     */
    fun playRecommendation(track: Track, tracks: List<Track>) {
        val generation = ++recommendationPlayGeneration
        recommendationPlayJob?.cancel()
        recommendationPlayJob = null
        if (track.sourceUri.isNullOrBlank()) {
            message = ""
            // Launched directly on scope rather than via launch(), so message is cleared here and
            // cancellation does not trigger the wrapper's cancelled message or reload.
            recommendationPlayJob = scope.launch {
                try {
                    settingsWriter.run {}
                    beforeTask()
                    val restored = assistant?.restoreDownload(track.id) ?: error("下载服务不可用")
                    // Stops before reloading or playing if this restore was cancelled while the
                    // download was being restored.
                    ensureActive()
                    onReload()
                    ensureActive()
                    if (generation == recommendationPlayGeneration) {
                        onPlay(restored, tracks.map { if (it.id == track.id) restored else it })
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (generation == recommendationPlayGeneration) {
                        message = error.message ?: "恢复下载未完成"
                    }
                } finally {
                    // The job reference is cleared only if no newer call has already replaced it.
                    if (generation == recommendationPlayGeneration) recommendationPlayJob = null
                }
            }
        } else {
            onPlay(track, tracks)
        }
    }

    fun toggleFloatingLyrics() {
        // Only turning the overlay on needs the draw-over-apps permission; turning it off always
        // saves directly.
        if (!settings.floatingLyrics && !services.canDrawOverlays()) {
            showOverlayPermissionPrompt = true
            return
        }
        save(settings.copy(floatingLyrics = !settings.floatingLyrics))
    }

    /**
     * Track and generation are captured before the suspending cache read. The cached lyrics apply
     * only if the same track is playing, no text-lyrics request was started or cancelled
     * meanwhile, and none is running. A null cache result clears generatedLyrics.
     */
    suspend fun reloadGeneratedLyrics() {
        val current = player.currentTrack ?: return
        val generation = textLyricsGeneration
        val cached = assistant?.cachedSynchronizedLyrics(current)
        if (player.currentTrack?.id == current.id && generation == textLyricsGeneration && !generatingTextLyrics) {
            generatedLyrics = cached
        }
    }

    /**
     * Resets the flags itself, because the job's finally block skips them once the generation no
     * longer matches.
     */
    fun cancelTextLyrics() {
        textLyricsGeneration += 1
        textLyricsJob?.cancel()
        textLyricsJob = null
        generatingTextLyrics = false
        textLyricsError = ""
    }

    fun generateTextLyrics() {
        val track = player.currentTrack ?: return
        // Refuses while either kind of generation is running, and skips tracks whose id starts
        // with "together:".
        if (generatingTextLyrics || generatingLyrics || track.id.startsWith("together:")) return
        // New lyrics change the text a translation is based on, so any translation in flight is
        // abandoned.
        cancelTranslation()
        val generation = ++textLyricsGeneration
        generatingTextLyrics = true
        textLyricsError = ""
        textLyricsJob = scope.launch {
            try {
                settingsWriter.run {}
                val result = services.requestAiLyrics(track)
                ensureActive()
                // The result is dropped if the request was cancelled or restarted, or if the track
                // changed while the AI request ran.
                if (generation != textLyricsGeneration || player.currentTrack?.id != track.id) return@launch
                when (result) {
                    is LyricsFetchResult.Found -> {
                        generatedLyrics = result.lyrics
                        // The old translation belonged to the previous lyrics text, so it is
                        // cleared.
                        translated = null
                    }
                    is LyricsFetchResult.Unavailable -> {
                        textLyricsError = result.message
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == textLyricsGeneration && player.currentTrack?.id == track.id) {
                    textLyricsError = "AI 歌词生成未完成，请检查模型配置或网络后重试"
                }
            } finally {
                if (generation == textLyricsGeneration) {
                    generatingTextLyrics = false
                    textLyricsJob = null
                }
            }
        }
    }

    /**
     * Uses no generation counter. It goes through launch(), so failures land in message. The
     * displayed lyrics, if Ready, are passed as a reference, otherwise null. The finally block
     * resets generatingLyrics even when generation fails.
     */
    fun generateLyrics() {
        val track = player.currentTrack ?: return
        if (generatingLyrics || generatingTextLyrics) return
        cancelTranslation()
        generatingLyrics = true
        launch {
            try {
                val generated = assistant?.generateSynchronizedLyrics(
                    track,
                    (lyrics as? LyricsUiState.Ready)?.lyrics
                )
                if (player.currentTrack?.id == track.id) {
                    generatedLyrics = generated
                    translated = null
                }
            } finally {
                generatingLyrics = false
            }
        }
    }

    private fun cancelTranslation() {
        translationGeneration += 1
        translationJob?.cancel()
        translationJob = null
        translating = false
        translationError = ""
    }

    /**
     * Returns true only while this track is still current, the language setting still gives the
     * same value (trimmed, first 40 characters, so " English " gives "English"), and the displayed
     * Ready lyrics have the same track and identical line texts as current.
     */
    private fun translationMatches(current: Lyrics, language: String): Boolean {
        val trackId = player.currentTrack?.id
        if (trackId != current.trackId || settings.translationLanguage.trim().take(40) != language) return false
        val readyLyrics = (lyrics as? LyricsUiState.Ready)?.lyrics
        return readyLyrics != null &&
            readyLyrics.trackId == current.trackId &&
            readyLyrics.lines.map { it.text } == current.lines.map { it.text }
    }

    /**
     * Merges the stored translation onto original line by line. The equal line-text check
     * guarantees both lists have the same length. Returns null when the translation is stale for
     * the track, language or text.
     */
    fun translatedLyrics(original: Lyrics): Lyrics? {
        val result = translated ?: return null
        val activeTrack = player.currentTrack
        return if (
            original.trackId == activeTrack?.id &&
            result.trackId == original.trackId &&
            result.translationLanguage == settings.translationLanguage.trim().take(40) &&
            result.lines.map { it.text } == original.lines.map { it.text }
        ) {
            original.withTranslation(
                result.lines.map { it.translation.orEmpty() },
                result.translationLanguage.orEmpty()
            )
        } else null
    }

    /**
     * Clears any translation, then loads the cached one for the displayed lyrics. Both the result
     * and any error are applied only if nothing newer started and translationMatches still holds.
     */
    suspend fun reloadTranslation() {
        cancelTranslation()
        translated = null
        val current = (lyrics as? LyricsUiState.Ready)?.lyrics ?: return
        val language = settings.translationLanguage.trim().take(40)
        val generation = translationGeneration
        try {
            val cached = assistant?.cachedTranslation(current, language)
            if (generation == translationGeneration && translationMatches(current, language)) {
                translated = cached
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation == translationGeneration && translationMatches(current, language)) {
                translationError = "本地译文加载失败，请点击翻译重试"
            }
        }
    }

    fun translate(force: Boolean = false) {
        val current = (lyrics as? LyricsUiState.Ready)?.lyrics ?: return
        val track = player.currentTrack
        // Only translates lyrics that belong to the current track, and never while lyrics are
        // being generated.
        if (track == null || translating || generatingTextLyrics || generatingLyrics || current.trackId != track.id) return
        val language = settings.translationLanguage.trim().take(40)
        val generation = ++translationGeneration
        translating = true
        translationError = ""
        translationJob = scope.launch {
            try {
                settingsWriter.run {}
                val result = assistant?.translate(track, current, language, force)
                ensureActive()
                // The result must match the track and line texts captured at launch. The language
                // is checked again when translatedLyrics reads it.
                if (
                    generation == translationGeneration &&
                    player.currentTrack?.id == track.id &&
                    result != null &&
                    result.trackId == current.trackId &&
                    result.lines.map { it.text } == current.lines.map { it.text }
                ) {
                    translated = result
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (
                    generation == translationGeneration &&
                    player.currentTrack?.id == track.id &&
                    translationMatches(current, language)
                ) {
                    translationError = error.message ?: "歌词翻译未完成，请检查翻译服务后重试"
                }
            } finally {
                if (generation == translationGeneration) {
                    translating = false
                    translationJob = null
                }
            }
        }
    }

    /**
     * reasonTrack is set immediately, before the service call, then the library is reloaded.
     */
    fun dislike(track: Track) { reasonTrack = track; launch { assistant?.dislike(track); onReload() } }

    fun favorite(track: Track) = launch {
        services.setTrackFavorite(track.id, true)
        assistant?.retain(track.id)
        onReload()
    }

    /**
     * Shared wrapper: it clears message, runs an empty settingsWriter step, runs beforeTask and
     * then the operation. Cancellation is swallowed, not rethrown. It shows a cancelled notice and
     * reloads under NonCancellable, so work already finished is reflected. Other exceptions,
     * including those from beforeTask, become the message.
     */
    fun launch(operation: suspend () -> Unit): Job = scope.launch {
        try {
            message = ""
            settingsWriter.run {}
            beforeTask()
            operation()
        } catch (error: CancellationException) {
            message = "已取消；已完成的歌曲保留"
            withContext(NonCancellable) { onReload() }
        } catch (error: Exception) { message = error.message ?: "操作失败" }
    }

    suspend fun load() {
        // Falls back to default settings when no assistant exists; loaded becomes true either way.
        settings = assistant?.settings() ?: MusicFeatureSettings()
        loaded = true
        services.configureBackgroundRecommendations(settings)
    }

    /**
     * Updates in-memory settings at once and queues the write under one fixed key. The block
     * captures value, not the settings property, so it writes exactly the value passed in.
     */
    fun save(value: MusicFeatureSettings) {
        settings = value
        settingsWriter.submitLatest(SCHEDULED_SETTINGS) {
            assistant?.saveSettings(value)
            services.configureBackgroundRecommendations(value)
        }
    }

    private companion object { const val SCHEDULED_SETTINGS = "music.settings" }
}
