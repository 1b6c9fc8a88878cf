/*
 * Tests the lyrics lookup chain and the player's lyrics pane. Some tests call LyricsSession
 * directly against a local LRCLIB server and capture each published LyricsUiState in shown. Others
 * launch the app, import WAV tracks and drive the pane through Screen. Between them they reach
 * lyrics folders, installed script sources, LRCLIB failures and caching, saved offsets, AI
 * translation and generation, speech recognition and the floating overlay. The LRCLIB server is
 * routed into the process before each test and closed after it.
 */
package com.velvonor.player.lyrics

import androidx.compose.runtime.mutableStateOf
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.velvonor.player.Screen
import com.velvonor.player.PlatformFixture
import com.velvonor.player.PlaybackService
import com.velvonor.player.application.ApplicationPreferences
import com.velvonor.player.application.LyricsSession
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.features.AndroidOverlayBus
import com.velvonor.player.features.OverlayFrame
import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiProvider
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.floatingLyricLines
import com.velvonor.player.saveAndApplyLyricOffset
import com.velvonor.player.stubs.ChatCompletionsServer
import com.velvonor.player.stubs.LrclibServer
import com.velvonor.player.stubs.SpeechRecognitionServer
import com.velvonor.player.ui.MusicFeatureController
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource

/** The lyrics jobs: the lookup chain driven through the platform and LyricsSession, the player's lyrics pane from the running app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LyricsJobsTest : PlatformFixture() {
    override val launchApp = true
    private val lrclib = LrclibServer()
    private var shown: LyricsUiState = LyricsUiState.Idle
    /**
     * Being a getter, this builds a new session on each access. load reads it once, so the
     * callback and the load belong to the same session.
     */
    private val lyricsSession get() = LyricsSession(services) { shown = it }
    /**
     * Created on each access, so the folder exists before a file is written into it.
     */
    private val folder get() = File(context.filesDir, "my-lyrics").apply { mkdirs() }
    /**
     * Three lines one second apart; the tests expect timestamps of 0, 1,000 and 2,000 ms.
     */
    private val lrc = "[00:00.00]Paper lanterns drift\n[00:01.00]Over the quiet harbour\n[00:02.00]Morning keeps its promise"

    @Before fun useLrclib() = lrclib.useInThisProcess()
    @After fun stopLrclib() = lrclib.close()

    private fun song(title: String) = track(wav(File(context.filesDir, "music/$title.wav"), 3_000), title)

    /**
     * Blocks until the load finishes, then returns whatever state the session last pushed into
     * shown.
     */
    private fun load(track: Track, forceRefresh: Boolean = false): LyricsUiState {
        val session = lyricsSession
        start { session.load(track, forceRefresh) }.get()
        return shown
    }

    /**
     * Any state other than Ready fails the test, with that state in the message.
     */
    private fun ready(state: LyricsUiState) = (state as? LyricsUiState.Ready)?.lyrics ?: throw AssertionError("not ready: $state")

    /**
     * A controller on the main dispatcher whose player already holds track, so the offset save has
     * a track to act on.
     */
    private fun controller(track: Track) = MusicFeatureController(services, CoroutineScope(Dispatchers.Main)).apply { player = PlayerState(track) }

    /** In the running app: imports tracks named [titles] and lists the track list. */
    private fun startApp(vararg titles: String): List<String> {
        // Reduced motion: the playing-bars animation would keep the test's looper busy for ever.
        Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Their length as the import reads it, which seeking to a lyric line goes by.
        titles.forEach { title ->
            val file = DataSource.toDataSource(context, Uri.fromFile(File(context.filesDir, "picked/$title.wav")))
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION, "30000")
        }
        until { "稍后" in Screen.texts() }
        Screen.click("稍后")
        importFolder(*titles)
        return titles.toList()
    }

    /** The assistant's settings, as the settings screen saves them. */
    private fun useAi(settings: MusicFeatureSettings) = start { services.musicAssistant!!.saveSettings(settings) }.get()

    /** The assistant talks to [chat]'s stand-in model. */
    private fun useChat(chat: ChatCompletionsServer) = useAi(MusicFeatureSettings(connections = listOf(AiConnection(AiProvider.Custom, chat.baseUrl, "stand-in-model", "chat-key")), assistantProvider = AiProvider.Custom))

    /** Plays [title] (with [lrc] beside its audio, when given) and opens the full player's lyrics. */
    private fun openLyrics(title: String, lrc: String?) {
        // The library's sourceUri locates the imported audio. The .lrc is written beside it under
        // the same title, where it is found as a local file.
        val track = start { services.loadLibrary() }.get().first { it.title == title }
        lrc?.let { File(File(URI(track.sourceUri!!)).parentFile, "$title.lrc").writeText(it) }
        Screen.click(title)
        until { "打开正在播放详情与歌词" in Screen.texts() }
        Screen.click("打开正在播放详情与歌词")
        Screen.click("歌词")
        // Takes the first line's text after its time tag, for example 第一句 from [00:00.00]第一句. With
        // no lrc, the wait is instead for the searching text to go and the generate button to
        // appear.
        val first = lrc?.lines()?.first()?.substringAfter(']')
        until { if (first != null) first in Screen.texts() else "正在查找歌词…" !in Screen.texts() && "生成同步歌词" in Screen.texts() }
    }

    /** The lyric lines the pane marks as current (the selected chips have a role). */
    private fun marked() = Screen.nodes().filter { it.config.getOrNull(SemanticsProperties.Selected) == true && SemanticsProperties.Role !in it.config }
        .flatMap { node -> node.children.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) } }

    @Test
    fun lrcFileInTheChosenLyricsFolder() {
        val track = song("Lanterns")
        File(folder, "Tester - Lanterns.lrc").writeText(lrc)
        // Closing and joining the queue before the load ensures the folder preference has been
        // stored.
        val queue = PersistenceQueue(CoroutineScope(Dispatchers.Main)) {}
        ApplicationPreferences(queue, services, services).lyricsFolder(folder.path)
        start { queue.closeAndJoin() }.get()
        val lyrics = ready(load(track))
        // The source names the chosen folder's file, found by artist and title.
        assertEquals("本地歌词 · Tester - Lanterns.lrc", lyrics.source)
        assertEquals(listOf(0L, 1_000L, 2_000L), lyrics.lines.map { it.timestampMs })
    }

    @Test
    fun lyricsFromAnInstalledMusicSource() {
        val track = song("Harbour")
        // search returns one result whose title, artist and 3 s duration fit the track. getLyric
        // builds its lines from the item id, so "Sails from h1" shows that the id passed through.
        val script = """
            module.exports = {
              platform: "Lyric test", version: "1",
              async search(query, page, type) { return { isEnd: true, data: [{ id: "h1", title: "Harbour", artist: "Tester", duration: 3 }] }; },
              async getLyric(item) { return { rawLrc: "[00:00.50]Sails from " + item.id + "\n[00:01.50]Back by the tide" }; },
            };
        """.trimIndent()
        start { services.musicAssistant!!.installSource(script) }.get()
        val lyrics = ready(load(track))
        assertEquals("歌源 · Lyric test", lyrics.source)
        assertEquals(listOf("Sails from h1", "Back by the tide"), lyrics.lines.map { it.text })
    }

    @Test
    fun currentLineFollowsThePositionInThePlayer() {
        // Destructuring takes the single imported title.
        val (a) = startApp("甲")
        openLyrics(a, "[00:00.00]第一句\n[00:01.00]第二句\n[00:02.00]第三句")
        // The player runs ahead of the test's clock: the track plays to its end, where the last line is current.
        until { marked() == listOf("第三句") && "暂停" !in Screen.texts() }
        // A tapped line seeks there, and the pane marks the line at the new position.
        Screen.click("第一句")
        until { marked() == listOf("第一句") }
        Screen.click("第二句")
        // A position of 1,000..1,999 ms shows that the tap sought into the second line's span,
        // before the third line at 2,000 ms.
        until { marked() == listOf("第二句") && services.playbackPositionMs in 1_000L..1_999L }
    }

    @Test
    fun refreshAndRetryAfterAFailure() {
        val track = song("Tide")
        lrclib.records["Tester - Tide"] = lrc
        // The first request fails, so the first load reports an unreachable library with a retry
        // offered.
        lrclib.failures.set(1)
        val failed = load(track) as LyricsUiState.Unavailable
        assertEquals("歌词库暂时无法连接，请稍后重试" to true, failed.message to failed.retryable)
        // The forced refresh asks again, and the three-line record comes through.
        assertEquals(3, ready(load(track, forceRefresh = true)).lines.size)
        // LRCLIB's reply is kept; a refresh asks again and shows the changed lyrics.
        lrclib.records["Tester - Tide"] = "[00:00.00]Only the refrain stayed\n[00:01.00]And the lamps went out"
        assertEquals(true, ready(load(track)).fromCache)
        assertEquals("Only the refrain stayed", ready(load(track, forceRefresh = true)).lines.first().text)
    }

    @Test
    fun offsetIsSavedAndAppliedAfterARestart() {
        val track = song("Promise")
        lrclib.records["Tester - Promise"] = lrc
        val current = ready(load(track))
        val features = controller(track)
        val session = LyricsSession(services) { shown = it }
        start { session.load(track) }.get()
        // Saves a 500 ms offset for the track and applies it to the running session, whose next
        // published state carries the offset.
        start { saveAndApplyLyricOffset(services, track, current, 500, session, features, mutableStateOf(PlayerState(track))) }.get()
        assertEquals(500L, ready(shown).offsetMs)
        // After the restart, a fresh session must read the saved offset back.
        restart()
        val restored = load(track)
        assertEquals(500L, ready(restored).offsetMs)
        // Shown half a second sooner: at 600 ms the second line is current.
        assertEquals("Over the quiet harbour", floatingLyricLines(PlayerState(track), restored, MusicFeatureSettings(), 600).first)
    }

    @Test
    fun aTranslationAskedForInThePaneShowsBilingualThenComesFromTheCache() = ChatCompletionsServer("chat-key").use { chat ->
        chat.trustInThisProcess()
        val (a) = startApp("甲")
        useChat(chat)
        openLyrics(a, "[00:00.00]第一句\n[00:01.00]第二句")
        Screen.click("翻译")
        // Each original line appears with its bracketed translation, and the retranslate label
        // appears once translation is done.
        until { Screen.texts().containsAll(listOf("第一句", "〔中文〕第一句", "第二句", "〔中文〕第二句", "重译")) }
        // This is the request count after translating. The cached translation after the restart
        // must not add to it.
        val asked = chat.requests.size
        // After a restart the player's track comes back, and its translation from the cache: the chat server is not asked again.
        restart()
        until { "打开正在播放详情与歌词" in Screen.texts() }
        Screen.click("打开正在播放详情与歌词")
        Screen.click("歌词")
        until { "〔中文〕第一句" in Screen.texts() }
        assertEquals(asked, chat.requests.size)
    }

    @Test
    fun lyricsGeneratedInThePaneFromTheAudioAndByTheAi() = SpeechRecognitionServer("speech-key").use { speech ->
        ChatCompletionsServer("chat-key").use { chat ->
            chat.trustInThisProcess()
            speech.trustInThisProcess()
            val (a) = startApp("甲")
            val connection = AiConnection(AiProvider.Custom, chat.baseUrl, "stand-in-model", "chat-key")
            // Chat and speech get separate URLs and keys, so the text comes from one server and
            // the timed lines from the other.
            useAi(MusicFeatureSettings(connections = listOf(connection), assistantProvider = AiProvider.Custom, speechApiKey = "speech-key", speechUrl = speech.url))
            // Silence, a 440 Hz burst at 0.4 s, silence, a 660 Hz burst at 1.2 s, silence.
            bursts(File(URI(start { services.loadLibrary() }.get().single().sourceUri!!)), listOf(0.0 to 400, 440.0 to 400, 0.0 to 400, 660.0 to 400, 0.0 to 300))
            openLyrics(a, null)
            Screen.click("AI 生成歌词文本")
            until { "收到：歌名：甲" in Screen.texts() }
            // The speech stand-in hears one word per burst: the note nearest its pitch.
            Screen.click("生成同步歌词")
            Screen.click("开始生成")
            // A4 and E5 are the notes nearest 440 Hz and 660 Hz. The 60 s limit leaves room for
            // transcription.
            until(timeoutMs = 60_000) { Screen.texts().containsAll(listOf("A4.", "E5.")) }
        }
    }

    @Test
    fun synchronizedLyricsWithOnlyTheQwenKeyUseThatKeyForSpeech() = SpeechRecognitionServer("qwen-key").use { speech ->
        speech.trustInThisProcess()
        val (a) = startApp("甲")
        // Only a Qwen connection and a speech URL are set, with no speechApiKey. The speech server
        // was created with qwen-key.
        useAi(MusicFeatureSettings(connections = listOf(AiConnection(AiProvider.Qwen, apiKey = "qwen-key")), speechUrl = speech.url))
        bursts(File(URI(start { services.loadLibrary() }.get().single().sourceUri!!)), listOf(0.0 to 400, 440.0 to 400, 0.0 to 300))
        openLyrics(a, null)
        Screen.click("生成同步歌词")
        Screen.click("开始生成")
        until(timeoutMs = 60_000) { "A4." in Screen.texts() }
    }

    @Test
    fun noTranslationIsOfferedOverGeneratedLines() = ChatCompletionsServer("chat-key").use { chat ->
        chat.trustInThisProcess()
        val (a) = startApp("甲")
        useChat(chat)
        openLyrics(a, "[00:00.00]第一句\n[00:01.00]第二句")
        Screen.click("AI 生成歌词文本")
        until { "收到：歌名：甲" in Screen.texts() }
        // After AI text generation the pane stops offering translation, even though the lrc lines
        // were shown first.
        assertFalse("翻译" in Screen.texts())
    }

    @Test
    fun floatingLyricsAskForTheOverlayPermissionThenShowTheCurrentLine() {
        val (a) = startApp("甲")
        openLyrics(a, lrc)
        Screen.click("播放设置")
        Screen.click("开启桌面悬浮歌词")
        // Without the permission: the hint, and the way to the system's setting.
        until { Screen.texts().any { it.startsWith("在 Android 上显示桌面悬浮歌词需要") } }
        Screen.click("前往设置")
        // The shadow activity records the intent that 前往设置 fired; it must carry the
        // overlay-permission settings action.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activityController.get()).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        Screen.click("开启桌面悬浮歌词")
        Screen.click("完成")
        // Reflection reaches the service's overlay and its primary TextView. text reads the view
        // on each call and gives null while it is absent.
        val overlay = PlaybackService::class.java.getDeclaredField("overlay").apply { isAccessible = true }.get(playbackService.get())
        val primary = overlay.javaClass.getDeclaredField("primary").apply { isAccessible = true }
        val text = { (primary.get(overlay) as TextView?)?.text?.toString() }
        // Played to its end (the player runs ahead of the test's clock), then sought to the second line: the window shows it.
        until { marked() == listOf("Morning keeps its promise") && "暂停" !in Screen.texts() }
        Screen.click("Over the quiet harbour")
        until { text() == "Over the quiet harbour" }
        // Resets the overlay bus to an idle player, idle lyrics and default settings.
        AndroidOverlayBus.frame.value = OverlayFrame(PlayerState(), LyricsUiState.Idle, MusicFeatureSettings())
    }

    @Test
    fun trackWithNoLyricsAnywhere() {
        val state = load(song("Nowhere")) as LyricsUiState.Unavailable
        assertEquals("已查询歌词库和可用歌源，暂未找到匹配此歌手与版本的歌词", state.message)
        // Exactly one LRCLIB request was made before the lookup gave up.
        assertEquals(1, lrclib.requests.get())
    }

    /** A 16 kHz mono WAV of (tone Hz, or 0 for silence, to milliseconds) parts. */
    private fun bursts(file: File, parts: List<Pair<Double, Int>>) {
        // At 16 kHz there are 16 samples per ms. Each sample is sin(2π·hz·n/16,000) × 8,000, so hz
        // 0 gives silence and a 400 ms part is 6,400 samples.
        val samples = parts.flatMap { (hz, millis) -> List(16 * millis) { (sin(2 * Math.PI * hz * it / 16_000) * 8_000).toInt().toShort() } }
        val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach(::putShort) }
        // The byte rate is 16,000 × 2 = 32,000, and both size fields count samples × 2 bytes.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples.size * 2)
        // Creates the folder first in case the audio's parent directory is missing.
        file.parentFile?.mkdirs()
        file.writeBytes(header.array() + data.array())
    }
}
