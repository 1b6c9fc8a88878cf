/*
 * Tests settings, screenshot playlist import, sync-package export and import, and tutorial
 * chapters by driving the running app through Compose semantics nodes, on top of the fixture's
 * until, stepUntil, answerPicker, restart and services helpers. The private helpers climb from a
 * labelled node to the nearest ancestor that carries a click or set-text action, because the label
 * and the action often sit on different nodes. A local chat-completions server is created with
 * each test instance and closed after it. DownloadsProvider serves the Downloads collection for
 * the export test and records inserted names so a second export sees the first.
 */
package com.velvonor.player

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.velvonor.player.features.AndroidMusicAccess
import com.velvonor.player.model.Playlist
import com.velvonor.player.platform.exportDirectoryUri
import com.velvonor.player.stubs.ChatCompletionsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings, screenshot playlist import, sync packages and the tutorial, driven from the running app. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest : PlatformFixture() {
    override val launchApp = true
    /**
     * The key given here is the same one configureAi types into the API Key field, so requests
     * from the app match what the server expects.
     */
    private val server = ChatCompletionsServer("test-key").also { it.trustInThisProcess() }

    @After
    fun closeServer() = server.close()

    /** The nearest node from [node] up that has [action] (and is not a text field when [field] is false). */
    private fun around(node: SemanticsNode?, action: SemanticsPropertyKey<*>, field: Boolean = true): SemanticsNode? {
        // Climbs parents until a node has the action; with field false a node that also has
        // SetText is skipped, so a row's click is found instead of the text field's own focus
        // click. Returns null when no ancestor qualifies.
        var current = node
        while (current != null && (action !in current.config || !field && SemanticsActions.SetText in current.config)) current = current.parent
        return current
    }

    /** Types [text] into the first field labelled [label]. */
    private fun type(label: String, text: String) {
        // Only the Text property is matched, not content descriptions; the first labelled node
        // that has a SetText ancestor wins, so an outlined field's label child resolves to its
        // field.
        val field = Screen.nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
            .firstNotNullOfOrNull { around(it, SemanticsActions.SetText) } ?: throw AssertionError("no field \"$label\" among ${Screen.texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    private fun clickTag(tag: String) {
        // first throws if no node has the tag, and the click is invoked on that node itself, so
        // the tagged node must carry OnClick.
        Screen.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Waits until [text] is on screen. */
    private fun see(text: String) = try {
        // An IllegalStateException from until is rethrown as an AssertionError that lists the
        // texts on screen, so a failed wait shows what was visible.
        until { text in Screen.texts() }
    } catch (e: IllegalStateException) {
        throw AssertionError("\"$text\" not among ${Screen.texts()}", e)
    }

    /**
     * EditableText holds a field's current value, not its label, so this lists what the fields
     * contain.
     */
    private fun fields() = Screen.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    /** Clicks the row around the field holding [text] (the field itself takes clicks to focus). */
    private fun clickRowOf(text: String) {
        val field = Screen.nodes().first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == text }
        // Starting from the parent and passing field = false reaches the row's click. In the
        // screenshot test this toggles 七里香 out of the draft, which turns 确认导入 2 首 into 确认导入 1 首.
        around(field.parent, SemanticsActions.OnClick, field = false)!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * False when the text is missing or nothing clickable surrounds it; otherwise true unless the
     * clickable ancestor is marked Disabled.
     */
    private fun enabled(text: String) = around(Screen.node(text), SemanticsActions.OnClick)?.let { SemanticsProperties.Disabled !in it.config } == true

    private fun selected(text: String) = around(Screen.node(text), SemanticsActions.OnClick)?.config?.getOrNull(SemanticsProperties.Selected) == true

    /** A PNG whose shown lines travel in iTXt chunks, which the chat stand-in reads as a vision model would. */
    private fun screenshot(name: String, vararg lines: String): Uri {
        // Each chunk is a 4-byte length, the type, the body, and a CRC32 over type and body, so a
        // PNG reader accepts it.
        fun chunk(type: String, body: ByteArray): ByteArray = ByteBuffer.allocate(12 + body.size).putInt(body.size)
            .put(type.toByteArray()).put(body).putInt(CRC32().apply { update(type.toByteArray()); update(body) }.value.toInt()).array()
        val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(byteArrayOf(0, -1)) } }.toByteArray()
        // The IHDR body holds width and height of 1 followed by the remaining single-byte header
        // fields. reduce needs at least one line, since it throws on an empty list.
        val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) +
            chunk("IHDR", ByteBuffer.allocate(13).putInt(1).putInt(1).put(8).put(0).put(0).put(0).put(0).array()) +
            lines.map { chunk("iTXt", "Text".toByteArray() + ByteArray(5) + it.toByteArray()) }.reduce(ByteArray::plus) +
            chunk("IDAT", pixels) + chunk("IEND", ByteArray(0))
        return Uri.fromFile(File(context.filesDir, "$name.png").apply { writeBytes(png) })
    }

    private fun openSettings() {
        Screen.click("工具")
        Screen.click("设置")
    }

    /** Points the custom provider at the chat stand-in and uses it for music and screenshots. */
    private fun configureAi() {
        // Choosing the custom provider and both 用于 buttons routes music management and screenshot
        // recognition to the local server.
        openSettings()
        Screen.click("自定义兼容接口")
        type("API Key", "test-key")
        type("HTTPS API 地址", server.baseUrl)
        type("模型", "stand-in-model")
        Screen.click("用于音乐管理")
        Screen.click("用于截图识别")
    }

    private fun sendScreenshot(uri: Uri) {
        Screen.click("歌单截图")
        answerPicker(uri)
        // Waits for the picked image to be counted before sending, so 发送 does not go out with an
        // empty selection.
        see("已选 1 张图片")
        Screen.click("发送")
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun screenshotsBecomeADraftThatIsEditedAndConfirmedOrDiscarded() {
        val song = wav(File(context.filesDir, "music/qingtian.wav"))
        AndroidMusicAccess.writeManaged(context, listOf(track(song, "晴天").copy(artist = "周杰伦")))
        see("稍后")
        Screen.click("稍后")
        // The local OCR path reports its models, which this build does not ship.
        Screen.click("音乐助手")
        sendScreenshot(screenshot("local", "通勤", "晴天 - 周杰伦"))
        // As the models are missing, the asset opened first is reported.
        see("ocr/characters.txt")
        // The cloud path sends the screenshot to the vision provider of the settings.
        configureAi()
        // Switches screenshot recognition to the cloud path, so the later screenshots reach the
        // configured provider.
        Screen.click("截图 · 云端 API")
        Screen.click("音乐助手")
        // A screenshot with no songs leaves no draft.
        sendScreenshot(screenshot("empty", "空歌单"))
        see("没有从截图中识别出歌曲，请换一张更清晰的截图。")
        sendScreenshot(screenshot("commute", "通勤", "晴天 - 周杰伦", "七里香 - 周杰伦"))
        see("核对截图歌单")
        assertTrue(fields().containsAll(listOf("通勤", "晴天", "七里香")))
        // A blank playlist name is refused; the edited draft keeps one song and a new name.
        type("歌单名", "")
        // An empty playlist name disables confirmation while both songs are still in the draft.
        assertFalse(enabled("确认导入 2 首"))
        type("歌单名", "晨间通勤")
        clickRowOf("七里香")
        until { enabled("确认导入 1 首") }
        Screen.click("确认导入 1 首")
        until { "截图歌单已导入。" in Screen.texts() && "核对截图歌单" !in Screen.texts() }
        val imported = services.loadPlaylistsNow().single { it.name == "晨间通勤" }
        assertEquals(listOf("晴天"), imported.tracks.map { it.title })
        // Another draft is discarded.
        sendScreenshot(screenshot("again", "夜跑", "晴天 - 周杰伦"))
        see("核对截图歌单")
        Screen.click("舍弃草稿")
        until { "核对截图歌单" !in Screen.texts() }
        // Discarding clears the assistant's draft state as well as the dialog, and nothing is
        // saved under the draft's name.
        assertNull(services.musicAssistant!!.state.value.screenshotDraft)
        assertTrue(services.loadPlaylistsNow().none { it.name == "夜跑" })
    }

    @Test
    fun theAudioBalanceHelpAnswersItsQuestions() {
        see("稍后")
        Screen.click("稍后")
        openSettings()
        Screen.click("音量平衡说明")
        val questions = listOf("只需要一个开关", "第一次播放时发生什么", "音量仍由你决定", "会不会修改音频文件", "为何开启后仍有差异", "遇到异常怎么办")
        assertTrue(Screen.texts().containsAll(questions))
    }

    @Test
    fun aPlaylistExportedToASyncPackageImportsOnAFreshStart() {
        see("稍后")
        Screen.click("稍后")
        val song = track(wav(File(context.filesDir, "music/yehang.wav")), "夜航")
        AndroidMusicAccess.writeManaged(context, listOf(song))
        services.savePlaylistsNow(listOf(Playlist("trip", "旅行", "1 首", listOf(song), 1)))
        // Restarts the app so the library and playlist written above are loaded at startup.
        restart()
        Screen.click("工具")
        Screen.click("歌单存档")
        Screen.click("导出同步包")
        Screen.click("旅行")
        val exported = File(context.cacheDir, "旅行.resonance")
        // Registers the provider under the MediaStore authority, so the app's insert into
        // Downloads returns a Uri named after the requested file.
        Robolectric.setupContentProvider(DownloadsProvider::class.java, MediaStore.AUTHORITY)
        // The export's bytes for that Uri are written to the cache file, which the import later
        // reads back.
        shadowOf(activityController.get().contentResolver).registerOutputStreamSupplier(
            Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, exported.name),
        ) { exported.outputStream() }
        Screen.click("导出")
        see("歌单导出完成")
        assertTrue("旅行.resonance" in Screen.texts())
        // The result dialog opens the export folder in the system's documents app.
        val documents = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.android.documentsui"; name = "com.android.documentsui.files.FilesActivity"
                applicationInfo = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM }
            }
        }
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW).setDataAndType(exportDirectoryUri(), DocumentsContract.Document.MIME_TYPE_DIR), documents,
        )
        Screen.click("打开下载/Resonance")
        until { shadowOf(activityController.get()).peekNextStartedActivityForResult() != null }
        assertEquals(exportDirectoryUri(), shadowOf(activityController.get()).nextStartedActivityForResult.intent.data)
        Screen.click("完成")
        // Exported again, the package is numbered beside the first.
        val again = File(context.cacheDir, "旅行 (2).resonance")
        shadowOf(activityController.get().contentResolver).registerOutputStreamSupplier(
            Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, again.name),
        ) { again.outputStream() }
        Screen.click("导出同步包")
        Screen.click("旅行")
        Screen.click("导出")
        see("歌单导出完成")
        assertTrue(again.name in Screen.texts() && again.length() > 0 && exported.length() > 0)
        Screen.click("完成")
        // A fresh start: no tracks, no playlists.
        AndroidMusicAccess.writeManaged(context, emptyList())
        services.savePlaylistsNow(emptyList())
        restart()
        Screen.click("工具")
        Screen.click("歌单存档")
        Screen.click("导入同步包")
        // The progress bar animates without end while the import runs, so the looper goes task by task
        // (an idle would not end) until the result shows.
        around(Screen.node("选择歌单文件"), SemanticsActions.OnClick)!!.config[SemanticsActions.OnClick].action!!.invoke()
        stepUntil { shadowOf(activityController.get()).peekNextStartedActivityForResult() != null }
        answerPicker(Uri.fromFile(exported))
        stepUntil { "歌单导入完成" in Screen.texts() }
        assertTrue("已导入 1 首歌曲、1 个歌单" in Screen.texts())
        Screen.click("完成")
        // The imported playlist resolves its track by title, showing the track came back with the
        // package.
        assertEquals(listOf("夜航"), services.loadPlaylistsNow().single { it.name == "旅行" }.tracks.map { it.title })
    }

    @Test
    fun floatingLyricsFromSettingsAskForTheOverlayPermission() {
        see("稍后")
        Screen.click("稍后")
        openSettings()
        Screen.click("开启桌面悬浮歌词")
        // No overlay permission is granted in this test, so the switch leads to the explanation of
        // the Android permission.
        until { Screen.texts().any { it.startsWith("在 Android 上显示桌面悬浮歌词需要") } }
    }

    @Test
    fun theDailyPlanSwitchedOnShowsTheDailyCard() {
        see("稍后")
        Screen.click("稍后")
        importFolder("晨光")
        Screen.click("歌单")
        // The daily card is absent until the plan is switched on.
        assertFalse("每日推荐" in Screen.texts())
        openSettings()
        // With no text given, clickNear clicks the toggleable node whose vertical centre is
        // closest to the 自动推荐并下载 row, which is that setting's switch.
        Screen.clickNear("自动推荐并下载", null)
        type("每次首数（1–30）", "3")
        Screen.click("保存推荐计划")
        // Waits until the assistant's stored settings hold the plan, not just the screen, before
        // checking the library.
        until { start { services.musicAssistant!!.settings() }.get().let { it.recommendationsEnabled && it.recommendationCount == 3 } }
        Screen.click("音乐库")
        Screen.click("歌单")
        see("每日推荐")
    }

    @Test
    fun themeLyricsAiSpeechSettingsAndATutorialChapterAreKeptAcrossARestart() {
        // The quick tour from the welcome dialog, page by page.
        see("快速了解")
        Screen.click("快速了解")
        repeat(3) { Screen.click("下一页") }
        Screen.click("看细节")
        assertTrue("已看完 · 随时重新浏览" in Screen.texts())
        // The assistant chapter with the coach: its first step completes once the AI is configured.
        clickTag("tutorial-start-assistant")
        see("配置自己的模型")
        configureAi()
        // Configuring the provider completes the chapter's first step, so the coach moves to step
        // 2 of 4.
        see("音乐助手 · 2/4")
        Screen.click("测试连接")
        until { Screen.texts().any { it.startsWith("连接成功：自定义兼容接口 · stand-in-model") } }
        Screen.click("浅色")
        type("目标语言，例如中文 / English / 日本語", "English")
        Screen.click("译文")
        type("百炼语音 API Key（留空复用千问 Key）", "speech-key")
        type("每月语音处理上限（分钟）", "90")
        Screen.click("保存语音配置")
        val lyricsFolder = Uri.fromFile(File(context.filesDir, "lyrics").apply { mkdirs() })
        Screen.click("选择歌词目录")
        answerPicker(lyricsFolder)
        see("歌词目录已保存")
        Screen.click("完成")
        see("发起一次对话")
        Screen.click("退出教程")
        // Everything set above must survive this restart: the light theme, both provider uses, the
        // speech key and limit, the target language, the lyrics folder and the translation choice.
        restart()
        openSettings()
        assertTrue(selected("浅色"))
        assertTrue("音乐管理：自定义兼容接口 · 截图识别：自定义兼容接口" in Screen.texts())
        until { fields().containsAll(listOf("speech-key", "90", "English")) && lyricsFolder.toString() in Screen.texts() }
        assertTrue(selected("译文"))
        Screen.click("新手教程")
        // The chapter resumes at step 3, which the coach reached before it was left.
        assertTrue(Screen.texts().any { it.startsWith("连接模型、聊天和歌单截图 · 学到第 3 步") })
        clickTag("tutorial-start-assistant")
        see("发起一次对话")
        // Sending a chat message completes the chat step; the coach then points at the screenshot
        // step.
        type("聊聊音乐，或整理歌单", "列出我的歌单")
        Screen.click("发送")
        see("从歌单截图开始")
        Screen.click("完成")
        see("这一章学完了")
    }

    @Test
    fun theTutorialsVideoFormStaysOpenAsTheCoachMovesOn() {
        see("跟着操作")
        Screen.click("跟着操作")
        clickTag("tutorial-start-bilibili")
        see("登录自己的 B 站账号")
        // Skipping the login step leaves the import form reachable from the library.
        Screen.click("跳过")
        Screen.click("从 B 站视频导入音频")
        // The coach goes on to the tasks step on the library page; the form stays open over it.
        see("查看处理进度")
        assertTrue("从 B 站导入音频" in Screen.texts())
    }

    @Test
    fun theTutorialsTasksStepHasAControlOnAPhone() {
        see("跟着操作")
        Screen.click("跟着操作")
        clickTag("tutorial-start-archive")
        see("导出歌单文件")
        // Two skips pass the export steps and bring the coach to the tasks step.
        repeat(2) { Screen.click("跳过") }
        see("从失败步骤继续")
        // The tasks target is reached by its tag, so a phone layout must expose it.
        clickTag("tutorial-target-Tasks")
        see("暂无任务")
    }
}

/** The system's downloads collection: a file the app inserts there gets the name it asks for, and a query by name finds it. */
class DownloadsProvider : ContentProvider() {
    /**
     * Display names inserted so far; query answers from this set, so a name counts as taken only
     * after an insert.
     */
    private val names = mutableSetOf<String>()
    override fun onCreate() = true
    /**
     * Requires values with a display name; the returned Uri is the collection Uri with that name
     * appended.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, values!!.getAsString(MediaStore.Downloads.DISPLAY_NAME).also { names += it })
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.Downloads._ID)).apply { if (args!![0] in names) addRow(arrayOf(1)) }
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
