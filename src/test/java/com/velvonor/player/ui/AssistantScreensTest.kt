/*
 * Renders the assistant-backed Compose screens in the fixture's activity and checks them through
 * the semantics tree. The radar and smart-manager tests pass plain tracks straight to their
 * screens, with callbacks that capture what the screen hands back. The task and chat tests first
 * drive the platform's music assistant away from the main thread, then provide a
 * MusicFeatureController through LocalMusicFeatures. The chat test points a Custom connection at a
 * local ChatCompletionsServer and closes it in finally.
 */
package com.velvonor.player.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import com.velvonor.player.PlatformFixture
import com.velvonor.player.Screen
import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiProvider
import com.velvonor.player.model.CleanTagDraft
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.TasteAnalyticsEngine
import com.velvonor.player.model.TastePersona
import com.velvonor.player.model.Track
import com.velvonor.player.stubs.ChatCompletionsServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screens that stand on the music assistant, driven through AndroidPlatformServices and its assistant. */
@RunWith(RobolectricTestRunner::class)
class AssistantScreensTest : PlatformFixture() {
    private val activity get() = activityController.get()

    /** Shows [content] in the fixture's activity, attached to the window manager as a visible activity is. */
    private fun show(content: @androidx.compose.runtime.Composable () -> Unit) {
        // Content is set before visible(), so the composition is attached to a window. idle() then
        // runs the pending work so that nodes can be found.
        activity.setContent(content = content)
        activityController.visible()
        idle()
    }

    /**
     * Each call makes a new controller whose work runs on Dispatchers.Main.
     */
    private fun controller() = MusicFeatureController(services, CoroutineScope(Dispatchers.Main))

    @Test
    fun tasteRadarShowsThePersonaOfTheLibraryAndSharesIt() {
        val tracks = listOf(
            Track("1", "晴天", "周杰伦", "叶惠美", "4:29"),
            Track("2", "七里香", "周杰伦", "七里香", "4:59"),
            Track("3", "后来", "刘若英", "我等你", "5:41"),
        )
        // Computed from the same tracks to give the texts to expect: the main taste and the track
        // count with 首.
        val persona = TasteAnalyticsEngine.analyze(tracks)
        var shared: TastePersona? = null
        show { TasteRadarScreen(tracks, {}, { shared = it }) }
        assertNotNull(Screen.node(persona.mainTaste))
        assertNotNull(Screen.node("${persona.totalTracks} 首"))
        Screen.click("生成画像报告卡片")
        // Clicking the report card button passes the shared callback a persona equal to the one
        // computed here.
        assertEquals(persona, shared)
    }

    @Test
    fun smartManagerProposesATagFixAndADuplicateGroup() {
        val tracks = listOf(
            Track("1", "[320k] 晴天.mp3", "周杰伦", "叶惠美", "4:29"),
            Track("2", "七里香", "周杰伦", "七里香", "4:59"),
            Track("3", "七里香", "周杰伦", "七里香", "4:59", mimeType = "audio/flac"),
        )
        val applied = mutableListOf<CleanTagDraft>()
        show { SmartManagerScreen(tracks, {}, { applied += it }, {}) }
        // Only track 1 has a bracket prefix and an extension. The draft line shows artist, cleaned
        // title, album and the reason.
        assertNotNull(Screen.node("周杰伦 - 晴天 · 叶惠美（清除垃圾前缀或扩展名）"))
        Screen.click("应用规范化修正 (1 首)")
        assertEquals(listOf("1" to "晴天"), applied.map { it.trackId to it.suggestedTitle })
        // Tracks 2 and 3 match on title, artist and duration and differ only in mime type, so
        // exactly one group is offered.
        Screen.click("版本与去重 (1)")
        assertNotNull(Screen.node("「七里香」 - 周杰伦"))
        // The FLAC copy is the one proposed to keep.
        assertNotNull(Screen.node("建议保留"))
    }

    @Test
    fun tasksScreenListsAFailedTaskAndAsksBeforeAPaidRetry() {
        val controller = controller()
        val assistant = services.musicAssistant!!
        // runCatching because generation fails while no speech or Qwen key is set. That failure
        // leaves the task the screen lists, with the message asking for a key.
        start { runCatching { assistant.generateSynchronizedLyrics(Track("t1", "晴天", "周杰伦", "叶惠美", "4:29")) } }.get()
        show { CompositionLocalProvider(LocalMusicFeatures provides controller) { MusicTasksScreen(false) {} } }
        assertNotNull(Screen.node("逐句歌词 · 晴天"))
        assertNotNull(Screen.node("请在设置中配置百炼语音 Key，或配置千问 Key"))
        // A retry may be billed, so the screen asks for confirmation instead of retrying at once.
        Screen.click("重新生成（可能计费）")
        assertNotNull(Screen.node("确认重试"))
    }

    @Test
    fun assistantScreenSendsAMessageAndShowsTheReply() {
        val server = ChatCompletionsServer("test-key")
        try {
            server.trustInThisProcess()
            val connection = AiConnection(AiProvider.Custom, server.baseUrl, "stand-in-model", "test-key")
            val controller = controller()
            // The settings are saved and the controller loaded, and both are awaited before the
            // screen is shown, so it starts with the Custom provider configured.
            start {
                services.musicAssistant!!.saveSettings(MusicFeatureSettings(connections = listOf(connection), assistantProvider = AiProvider.Custom))
                controller.load()
            }.get()
            show { CompositionLocalProvider(LocalMusicFeatures provides controller) { AssistantScreen(true) {} } }
            // The text field is the first node, searched depth first from each root, that offers
            // SetText. firstNotNullOf throws if no root has one.
            val field = Screen.roots().firstNotNullOf { root ->
                fun search(n: SemanticsNode): SemanticsNode? =
                    n.takeIf { SemanticsActions.SetText in it.config } ?: n.children.firstNotNullOfOrNull(::search)
                search(root.semanticsOwner.rootSemanticsNode)
            }
            // Text goes in through the SetText action rather than key events. idle() then lets the
            // state settle before 发送 is clicked.
            field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("你好"))
            idle()
            Screen.click("发送")
            // The server's reply echoes the sent text after 收到：, and a label names the model it
            // came from.
            until { Screen.node("收到：你好") != null }
            assertNotNull(Screen.node("回复自 stand-in-model"))
        } finally {
            // Closed in finally so that a failed assertion still shuts the server down.
            server.close()
        }
    }
}
