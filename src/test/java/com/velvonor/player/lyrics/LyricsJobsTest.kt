package com.velvonor.player.lyrics

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import android.widget.TextView
import com.velvonor.player.FloatingLyricsToggle
import com.velvonor.player.PlatformFixture
import com.velvonor.player.PlaybackService
import com.velvonor.player.application.ApplicationPreferences
import com.velvonor.player.application.LyricsSession
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.features.AndroidOverlayBus
import com.velvonor.player.features.OverlayFrame
import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiProvider
import com.velvonor.player.model.LyricLine
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.RepeatMode
import com.velvonor.player.model.Track
import com.velvonor.player.platform.floatingLyricLines
import com.velvonor.player.saveLyricOffsetLambda
import com.velvonor.player.stubs.ChatCompletionsServer
import com.velvonor.player.stubs.LrclibServer
import com.velvonor.player.stubs.SpeechRecognitionServer
import com.velvonor.player.ui.MusicFeatureController
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

/** The lyrics jobs, driven through the platform, LyricsSession and MusicFeatureController as the app drives them. */
@RunWith(RobolectricTestRunner::class)
class LyricsJobsTest : PlatformFixture() {
    private val lrclib = LrclibServer()
    private var shown: LyricsUiState = LyricsUiState.Idle
    private val lyricsSession get() = LyricsSession(services) { shown = it }
    private val folder get() = File(context.filesDir, "my-lyrics").apply { mkdirs() }
    private val lrc = "[00:00.00]Paper lanterns drift\n[00:01.00]Over the quiet harbour\n[00:02.00]Morning keeps its promise"

    @Before fun useLrclib() = lrclib.useInThisProcess()
    @After fun stopLrclib() = lrclib.close()

    private fun song(title: String) = track(wav(File(context.filesDir, "music/$title.wav"), 3_000), title)

    private fun load(track: Track, forceRefresh: Boolean = false): LyricsUiState {
        val session = lyricsSession
        start { session.load(track, forceRefresh) }.get()
        return shown
    }

    private fun ready(state: LyricsUiState) = (state as? LyricsUiState.Ready)?.lyrics ?: throw AssertionError("not ready: $state")

    private fun controller(track: Track) = MusicFeatureController(services, CoroutineScope(Dispatchers.Main)).apply { player = PlayerState(track) }

    @Test
    fun lrcFileInTheChosenLyricsFolder() {
        val track = song("Lanterns")
        File(folder, "Tester - Lanterns.lrc").writeText(lrc)
        val queue = PersistenceQueue(CoroutineScope(Dispatchers.Main)) {}
        ApplicationPreferences(queue, services, services).lyricsFolder(folder.path)
        start { queue.closeAndJoin() }.get()
        val lyrics = ready(load(track))
        assertEquals("本地歌词 · Tester - Lanterns.lrc", lyrics.source)
        assertEquals(listOf(0L, 1_000L, 2_000L), lyrics.lines.map { it.timestampMs })
    }

    @Test
    fun lyricsFromAnInstalledMusicSource() {
        val track = song("Harbour")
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
    fun currentLineFollowsThePosition() {
        val track = song("Drift")
        lrclib.records["Tester - Drift"] = lrc
        val state = load(track)
        assertEquals("LRCLIB", ready(state).source)
        val settings = MusicFeatureSettings()
        assertEquals("Paper lanterns drift", floatingLyricLines(PlayerState(track), state, settings, 300).first)
        assertEquals("Over the quiet harbour" to "Morning keeps its promise", floatingLyricLines(PlayerState(track), state, settings, 1_400))
        assertEquals("Morning keeps its promise", floatingLyricLines(PlayerState(track), state, settings, 2_500).first)
    }

    @Test
    fun refreshAndRetryAfterAFailure() {
        val track = song("Tide")
        lrclib.records["Tester - Tide"] = lrc
        lrclib.failures.set(1)
        val failed = load(track) as LyricsUiState.Unavailable
        assertEquals("歌词库暂时无法连接，请稍后重试" to true, failed.message to failed.retryable)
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
        start { saveLyricOffsetLambda(services, track, current, 500, session, features, mutableStateOf(PlayerState(track))) }.get()
        assertEquals(500L, ready(shown).offsetMs)
        stopPlatform()
        startPlatform()
        val restored = load(track)
        assertEquals(500L, ready(restored).offsetMs)
        // Shown half a second sooner: at 600 ms the second line is current.
        assertEquals("Over the quiet harbour", floatingLyricLines(PlayerState(track), restored, MusicFeatureSettings(), 600).first)
    }

    @Test
    fun syncedLyricsGeneratedBySpeechRecognition() = SpeechRecognitionServer("speech-key").use { speech ->
        speech.trustInThisProcess()
        // Silence, a 440 Hz burst at 0.4 s, silence, a 660 Hz burst at 1.2 s, silence.
        val file = File(context.filesDir, "music/Bursts.wav").also { bursts(it, listOf(0.0 to 400, 440.0 to 400, 0.0 to 400, 660.0 to 400, 0.0 to 300)) }
        val track = track(file, "Bursts")
        assertTrue(load(track) is LyricsUiState.Unavailable)
        val features = controller(track).apply { lyrics = shown }
        start { features.assistant!!.saveSettings(MusicFeatureSettings(speechApiKey = "speech-key", speechUrl = speech.url)) }.get()
        features.generateLyrics()
        until(timeoutMs = 60_000) { !features.generatingLyrics }
        assertEquals("", features.message)
        val expected = listOf(LyricLine(400, "A4."), LyricLine(1_200, "E5."))
        assertEquals(expected, features.generatedLyrics!!.lines)
        // Next time the track plays, the lyrics chain finds them.
        assertEquals(expected, ready(load(track)).lines)
    }

    @Test
    fun textLyricsFromTheAi() = ChatCompletionsServer("chat-key").use { chat ->
        chat.trustInThisProcess()
        val track = song("Lamplight")
        val features = controller(track)
        val connection = AiConnection(AiProvider.Custom, chat.baseUrl, "stand-in-model", "chat-key")
        start { features.assistant!!.saveSettings(MusicFeatureSettings(connections = listOf(connection), assistantProvider = AiProvider.Custom)) }.get()
        features.generateTextLyrics()
        until { !features.generatingTextLyrics }
        val lyrics = features.generatedLyrics!!
        assertEquals("AI 生成" to false, lyrics.source to lyrics.synchronized)
        assertEquals(listOf("收到：歌名：Lamplight", "歌手：Tester", "专辑：Fixtures"), lyrics.lines.map { it.text })
    }

    @Test
    fun floatingLyricsToggledOnShowTheCurrentLine() {
        val track = song("Floating")
        lrclib.records["Tester - Floating"] = lrc
        ShadowSettings.setCanDrawOverlays(true)
        val features = controller(track).apply { lyrics = load(track) }
        FloatingLyricsToggle(features)()
        Snapshot.sendApplyNotifications()
        idle()
        assertEquals(true, AndroidOverlayBus.frame.value.settings.floatingLyrics)
        services.play(track, listOf(track), false, RepeatMode.Off)
        val overlay = PlaybackService::class.java.getDeclaredField("overlay").apply { isAccessible = true }.get(playbackService.get())
        val primary = overlay.javaClass.getDeclaredField("primary").apply { isAccessible = true }
        val text = { (primary.get(overlay) as TextView?)?.text?.toString() }
        until { text() in lrc.lines().map { it.substringAfter(']') } }
        // Paused half way through (1.5 s of 3 s), the window shows the second line under the first.
        services.setPlaying(false)
        services.seekTo(0.5f)
        try {
            until { text() == "Over the quiet harbour" }
        } catch (e: IllegalStateException) {
            throw AssertionError("shown: ${text()} at ${services.player?.currentPosition}", e)
        }
        AndroidOverlayBus.frame.value = OverlayFrame(PlayerState(), LyricsUiState.Idle, MusicFeatureSettings())
    }

    @Test
    fun trackWithNoLyricsAnywhere() {
        val state = load(song("Nowhere")) as LyricsUiState.Unavailable
        assertEquals("已查询歌词库和可用歌源，暂未找到匹配此歌手与版本的歌词", state.message)
        assertEquals(1, lrclib.requests.get())
    }

    /** A 16 kHz mono WAV of (tone Hz, or 0 for silence, to milliseconds) parts. */
    private fun bursts(file: File, parts: List<Pair<Double, Int>>) {
        val samples = parts.flatMap { (hz, millis) -> List(16 * millis) { (sin(2 * Math.PI * hz * it / 16_000) * 8_000).toInt().toShort() } }
        val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach(::putShort) }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples.size * 2)
        file.parentFile?.mkdirs()
        file.writeBytes(header.array() + data.array())
    }
}
