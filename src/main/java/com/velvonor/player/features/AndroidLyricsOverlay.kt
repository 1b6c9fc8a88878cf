/*
 * Shows a floating system-overlay window with the current lyric and a secondary line for whatever
 * the player is playing, redrawn every 250 ms while the floatingLyrics setting on
 * AndroidOverlayBus.frame is on. The init block publishes stored settings to the bus once, and a
 * collector on that setting starts or stops the render loop. Each render resolves the track,
 * fetches lyrics when the media id changes, looks up a cached translation, then updates text,
 * touch flags and on-screen bounds. The window is built lazily by create and handles its own
 * dragging; remove tears it down, and close cancels both long-lived jobs.
 */
package com.velvonor.player.features

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.media3.common.Player

import com.velvonor.player.lyrics.LrclibLyricsRepository
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.model.withTranslation
import com.velvonor.player.platform.floatingLyricLines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Floating window rendering compact synchronized lyrics outside the Activity. */
class AndroidLyricsOverlay(private val context: Context, private val player: Player, private val scope: CoroutineScope) {
    private val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val cache = MusicJsonStore(context.filesDir.toPath().resolve("music-assistant"))
    private val repository = LrclibLyricsRepository(context.filesDir.toPath().resolve("lyrics-cache"))
    private val preferences = context.getSharedPreferences("resonance_overlay", Context.MODE_PRIVATE)
    /**
     * Width is 90% of the screen, and top-start gravity makes x and y offsets from the top-left
     * corner; the saved position defaults to (0, 160).
     */
    private val params = WindowManager.LayoutParams(
        (context.resources.displayMetrics.widthPixels * 0.9f).toInt(),
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START; x = preferences.getInt("x", 0); y = preferences.getInt("y", 160) }
    private val ticker: Job
    private var view: LinearLayout? = null
    private var primary: TextView? = null
    private var secondary: TextView? = null
    private var cachedTrack: Track? = null
    /**
     * Media id whose lyrics loadedLyrics holds or is fetching; a fetch result is kept only while
     * this still matches its track.
     */
    private var loadedId: String? = null
    private var loadedLyrics: LyricsUiState = LyricsUiState.Idle
    private var loadJob: Job? = null
    /**
     * Source identity and target language decide when a new translation lookup is needed;
     * translationKey discards stale cache reads, and translated stays null until a cache hit.
     */
    private var translationSource: Lyrics? = null
    private var translationTarget: String? = null
    private var translationKey: String? = null
    private var translated: LyricsUiState? = null

    init {
        AndroidCredentialVault.attach(context)
        val initial = AndroidOverlayBus.frame.value
        scope.launch {
            val stored = withContext(Dispatchers.IO) {
                runCatching { MusicFeatureCodec.settings(cache.read().optJSONObject("settings"), AndroidCredentialVault::decrypt) }.getOrNull()
            }
            // Stored settings are applied only if the frame is still the instance read at start,
            // so a newer frame published meanwhile is not overwritten; a read or decode failure
            // leaves the bus unchanged.
            if (stored != null && AndroidOverlayBus.frame.value === initial) AndroidOverlayBus.frame.value = initial.copy(settings = stored)
        }
        ticker = scope.launch {
            // collectLatest cancels the running loop whenever the flag changes, so switching off
            // removes the window and switching on starts rendering again.
            AndroidOverlayBus.frame.map { it.settings.floatingLyrics }.distinctUntilChanged().collectLatest { enabled ->
                if (!enabled) { remove(); return@collectLatest }
                while (isActive) { render(); delay(250) }
            }
        }
    }

    internal fun render() {
        val frame = AndroidOverlayBus.frame.value
        val settings = frame.settings
        // Overlay permission is re-checked on every tick, so revoking it removes the window.
        if (!settings.floatingLyrics || !Settings.canDrawOverlays(context)) { remove(); return }
        val item = player.currentMediaItem ?: run { remove(); return }
        // Prefers the bus track, then the last resolved one, when either matches the media id;
        // otherwise builds one from item metadata, with duration as m:ss, e.g. 215000 ms gives
        // "3:35" and an unknown negative duration gives "0:00".
        val track = frame.player.currentTrack?.takeIf { it.id == item.mediaId } ?: cachedTrack?.takeIf { it.id == item.mediaId } ?: Track(
            item.mediaId,
            item.mediaMetadata.title?.toString().orEmpty(),
            item.mediaMetadata.artist?.toString().orEmpty(),
            item.mediaMetadata.albumTitle?.toString().orEmpty(),
            player.duration.coerceAtLeast(0).let { "%d:%02d".format(it / 60_000, it / 1_000 % 60) },
            0,
            sourceUri = item.localConfiguration?.uri?.toString(),
        )
        cachedTrack = track
        // A new id resets to Loading and cancels the previous fetch, so lyrics from an earlier
        // track cannot appear.
        if (loadedId != track.id) {
            loadedId = track.id
            loadedLyrics = LyricsUiState.Loading
            loadJob?.cancel()
            loadJob = scope.launch {
                val result = repository.fetch(track)
                if (loadedId == track.id) loadedLyrics = when (result) {
                    is LyricsFetchResult.Found -> LyricsUiState.Ready(result.lyrics)
                    is LyricsFetchResult.Unavailable -> LyricsUiState.Unavailable(result.message, result.retryable)
                }
            }
        }
        // Ready lyrics on the bus win when the bus is on the same track; otherwise this overlay's
        // own fetch result is used.
        val current = if (frame.player.currentTrack?.id == track.id && frame.lyrics is LyricsUiState.Ready) frame.lyrics else loadedLyrics
        val displayed = (current as? LyricsUiState.Ready)?.lyrics
        val state = if (displayed != null && displayed.translationLanguage != settings.translationLanguage) {
            // Identity comparison means a new Lyrics object triggers a fresh lookup even if its
            // lines are unchanged.
            if (translationSource !== displayed || translationTarget != settings.translationLanguage) {
                translationSource = displayed
                translationTarget = settings.translationLanguage
                // The key hashes the joined line texts plus the language, so identical lyrics
                // share one cached translation.
                val wanted = "translation-v1:${MusicJsonStore.hash(displayed.lines.joinToString("\n") { it.text })}:${settings.translationLanguage}"
                translationKey = wanted
                translated = null
                scope.launch {
                    val cached = withContext(Dispatchers.IO) { cache.cache(wanted)?.optJSONArray("lines") }
                    // A cached translation is used only if this lookup is still current and has
                    // exactly one entry per line; otherwise the original lines stay.
                    if (translationKey == wanted && cached != null && cached.length() == displayed.lines.size) {
                        translated = runCatching { LyricsUiState.Ready(displayed.withTranslation((0 until cached.length()).map(cached::getString), settings.translationLanguage)) }.getOrNull()
                    }
                }
            }
            // Until the cache lookup succeeds the untranslated lyrics are shown.
            translated ?: current
        } else current
        // Progress is position over duration clamped to 0..1, e.g. 30000 of 120000 ms gives 0.25,
        // and 0 when the duration is unknown.
        val (main, subtitle) = floatingLyricLines(
            PlayerState(track, isPlaying = player.isPlaying, progress = if (player.duration > 0) (player.currentPosition.toFloat() / player.duration).coerceIn(0f, 1f) else 0f),
            state,
            settings,
            player.currentPosition,
        )
        if (view == null) create()
        // Text is reassigned only when it differs; the secondary size is 72% of the primary, e.g.
        // 20 gives 14.4.
        primary?.also { if (it.text.toString() != main) it.text = main ; it.textSize = settings.floatingLyricsSize.toFloat() }
        secondary?.also { if (it.text.toString() != subtitle) it.text = subtitle ; it.textSize = settings.floatingLyricsSize * 0.72f ; it.visibility = if (subtitle.isBlank()) View.GONE else View.VISIBLE }
        // Locking adds FLAG_NOT_TOUCHABLE, so touches pass through to apps underneath and dragging
        // stops.
        val flags = if (settings.floatingLyricsLocked) WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE else 0
        val baseFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        val screenWidth = context.resources.displayMetrics.widthPixels
        val width = (screenWidth * 0.9f).toInt()
        // Re-clamping each tick keeps the window on screen after rotation, e.g. a 1080 px screen
        // gives width 972 and maxX 108.
        val maxX = (screenWidth - width).coerceAtLeast(0)
        var changed = false
        if (params.flags != (baseFlags or flags)) { params.flags = baseFlags or flags ; changed = true }
        if (params.width != width) { params.width = width; changed = true }
        val bounded = params.x.coerceIn(0, maxX)
        if (params.x != bounded) { params.x = bounded; changed = true }
        val screenHeight = context.resources.displayMetrics.heightPixels
        // Before the first layout the view height is 0, so y may then reach the full screen
        // height.
        val maxY = (screenHeight - (view?.height ?: 0)).coerceAtLeast(0)
        val boundedY = params.y.coerceIn(0, maxY)
        if (params.y != boundedY) { params.y = boundedY; changed = true }
        // The window is updated only when a value changed, and an update failure is ignored.
        if (changed) view?.let { runCatching { manager.updateViewLayout(it, params) } }
    }

    private fun create() {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(24, 12, 24, 12)
            setBackgroundColor(0xB0182024.toInt())
        }
        primary = TextView(context).apply { setTextColor(0xFFABF1D9.toInt()); gravity = Gravity.CENTER; maxLines = 2 }
        secondary = TextView(context).apply { setTextColor(Color.WHITE); gravity = Gravity.CENTER; maxLines = 2 }
        root.addView(primary); root.addView(secondary)
        // Position and finger coordinates at ACTION_DOWN, captured by the listener for the rest of
        // the gesture.
        var startX = 0; var startY = 0; var rawX = 0f; var rawY = 0f
        // Dragging moves the window; the final position is persisted on release.
        root.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> { startX = params.x; startY = params.y; rawX = event.rawX; rawY = event.rawY; true }
                android.view.MotionEvent.ACTION_MOVE -> {
                    val screenWidth = context.resources.displayMetrics.widthPixels
                    val screenHeight = context.resources.displayMetrics.heightPixels
                    // New position is the start position plus the finger's movement, clamped so
                    // the window stays fully on screen.
                    params.x = (startX + event.rawX - rawX).toInt().coerceIn(0, (screenWidth - root.width).coerceAtLeast(0))
                    params.y = (startY + event.rawY - rawY).toInt().coerceIn(0, (screenHeight - root.height).coerceAtLeast(0))
                    manager.updateViewLayout(root, params); true
                }
                // The position is saved only on ACTION_UP; a cancelled gesture leaves the saved
                // position unchanged.
                android.view.MotionEvent.ACTION_UP -> { preferences.edit().putInt("x", params.x).putInt("y", params.y).apply(); true }
                else -> false
            }
        }
        // view is set only if addView succeeds, so a failed add is retried by the next render.
        runCatching { manager.addView(root, params); view = root }
    }

    /**
     * Clearing the references makes the next render build a fresh window.
     */
    internal fun remove() { view?.let { runCatching { manager.removeView(it) } }; view = null; primary = null; secondary = null }
    /**
     * Once cancelled, the ticker is not restarted, so the overlay stays off after this.
     */
    fun close() { ticker.cancel(); loadJob?.cancel(); remove() }
}
