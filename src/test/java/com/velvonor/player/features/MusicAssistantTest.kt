/*
 * Exercises the JVM music assistant against a local chat-completions server keyed with test-key.
 * It covers chat replies and tool calls, sealed key storage, session handling, cancellation,
 * connection tests, cached lyric translation and tempo-based semantic search. setUp writes a
 * one-track managed library, builds the assistant from it and saves one custom connection, so
 * every test starts from that state. The state getter reads the latest state value each time, so
 * assertions after a suspending call see its outcome.
 */
package com.velvonor.player.features

import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiProvider
import com.velvonor.player.model.LyricLine
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.SemanticSearchIntentParser
import com.velvonor.player.model.Track
import com.velvonor.player.model.matchLocalSemanticTracks
import com.velvonor.player.stubs.ChatCompletionsServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MusicAssistantTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = ChatCompletionsServer("test-key")
    private val connection = AiConnection(AiProvider.Custom, server.baseUrl, "stand-in-model", "test-key")
    private lateinit var assistant: JvmMusicAssistant
    private val state get() = assistant.state.value

    @Before
    fun setUp() = runBlocking {
        server.trustInThisProcess()
        AndroidMusicAccess.writeManaged(context, listOf(Track("t1", "晴天", "周杰伦", "叶惠美", "4:29")))
        assistant = AndroidMusicAccess.runtime(context)
        assistant.saveSettings(MusicFeatureSettings(connections = listOf(connection), assistantProvider = AiProvider.Custom))
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun chatReplyIsShownAndToolCallsBecomePlayerActions() = runBlocking {
        assistant.chat("你好")
        assertEquals("收到：你好", state.messages.last().content)
        assistant.chat("请用 play {\"track_ids\":\"t1\"}")
        // The play instruction must surface as exactly one action, of kind play and targeting t1,
        // and the final reply must be the answer built on the tool result.
        assertEquals("play" to "t1", state.actions.single().let { it.kind to it.target })
        assertTrue(state.messages.last().content.startsWith("已根据工具结果回答"))
        // The key is stored sealed, and read back through the vault.
        val stored = MusicJsonStore(context.filesDir.toPath().resolve("music-assistant")).read().getJSONObject("settings")
        assertFalse(stored.toString().contains("test-key"))
        assertEquals("test-key", assistant.settings().connections.single().apiKey)
    }

    @Test
    fun sessionsAreCreatedSwitchedAndDeleted() = runBlocking {
        assistant.chat("第一段")
        val first = state.currentSessionId
        val second = assistant.createSession()
        // A new session becomes current, and its message list is empty.
        assertEquals(second to emptyList<Any>(), state.currentSessionId to state.messages)
        assistant.chat("第二段")
        assistant.switchSession(first)
        assertEquals("收到：第一段", state.messages.last().content)
        // first is current when it is deleted, so the remaining session takes over and its last
        // reply is shown.
        assistant.deleteSession(first)
        assertEquals(listOf(second), state.sessions.map { it.id })
        assertEquals("收到：第二段", state.messages.last().content)
    }

    @Test
    fun runningReplyIsCancelled() = runBlocking {
        // A 20 s server delay keeps the reply pending. The 10 s bound checked at the end then
        // shows that cancel did not wait for the reply.
        server.delayMillis = 20_000
        val started = System.nanoTime()
        val chat = launch(Dispatchers.Default) { assistant.chat("慢慢回答") }
        // Waiting until task.running is set means the cancel lands on a request already in flight,
        // not before chat has begun.
        withTimeout(5_000) { assistant.state.first { it.task.running } }
        delay(300)
        assistant.cancel()
        withTimeout(5_000) { chat.join() }
        assertEquals("已停止本次回复。", state.messages.last().content)
        // 10,000,000,000 ns is 10 s, half the server delay.
        assertTrue(System.nanoTime() - started < 10_000_000_000L)
    }

    @Test
    fun connectionTestReportsGoodAndEmptyKey() = runBlocking {
        val good = assistant.testConnection(connection)
        assertTrue(good, good.startsWith("连接成功") && good.contains("stand-in-model"))
        val empty = assistant.testConnection(connection.copy(apiKey = ""))
        assertTrue(empty, empty.startsWith("连接失败") && empty.contains("API Key"))
    }

    @Test
    fun lyricsTranslationIsCachedAndReused() = runBlocking {
        val track = Track("t1", "晴天", "周杰伦", "叶惠美", "4:29")
        val lyrics = Lyrics("t1", listOf(LyricLine(0, "故事的小黄花"), LyricLine(4_000, "")), true, false, "test")
        val translated = assistant.translate(track, lyrics, "English")
        // The empty second line keeps an empty translation, while the first gets the bracketed
        // language prefix.
        assertEquals(listOf("〔English〕故事的小黄花", ""), translated.lines.map { it.translation })
        // This is the request count after the first translation. Neither the cached lookup nor the
        // second translate may raise it.
        val asked = server.requests.size
        assertEquals(translated, assistant.cachedTranslation(lyrics, "English"))
        assertEquals(translated, assistant.translate(track, lyrics, "English"))
        assertEquals(asked, server.requests.size)
    }

    @Test
    fun semanticSearchUsesAnalysedTempo() = runBlocking {
        // 30 s of 16 kHz clicks, one every 0.5 s: 120 BPM.
        val rate = 16_000
        // 16-bit mono needs two bytes per sample: 16,000 × 30 × 2 = 960,000 bytes.
        val samples = ByteBuffer.allocate(rate * 30 * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Each click is the first 480 samples (30 ms) of every 8,000-sample half second: a sine of
        // amplitude 28,000, with silence for the rest.
        repeat(rate * 30) { i -> samples.putShort(if (i % (rate / 2) < 480) (sin(i * 0.35) * 28_000).toInt().toShort() else 0) }
        val wav = context.filesDir.toPath().resolve("beat.wav")
        // This is the 44-byte PCM WAV header. The RIFF size is 36 plus the data length, followed
        // by format 1, one channel, 16,000 Hz, byte rate 32,000, block align 2 and 16 bits.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + samples.capacity())
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples.capacity())
        Files.write(wav, header.array() + samples.array())
        val beat = Track("beat", "节拍", "测试", "专辑", "0:30", sourceUri = wav.toUri().toString())
        // quiet has no source URI, and the 120bpm query must match beat alone.
        val quiet = Track("quiet", "安静", "测试", "专辑", "0:30")
        AndroidMusicAccess.writeManaged(context, listOf(beat, quiet))
        assistant.analyzeAudioFeatures(listOf(beat, quiet))
        // The analysed tempo may be off by up to 5 BPM from the 120 the clicks encode.
        assertTrue(state.audioBpms.toString(), state.audioBpms["beat"] in 115..125)
        val matches = matchLocalSemanticTracks(SemanticSearchIntentParser.parse("120bpm"), listOf(beat, quiet), state.audioBpms)
        assertEquals(listOf("beat"), matches.map { it.track?.id })
    }
}
