package com.velvonor.player.ui

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.velvonor.player.PlatformFixture
import com.velvonor.player.Screen
import com.velvonor.player.features.AndroidMusicAccess
import com.velvonor.player.features.JvmMusicAssistant
import com.velvonor.player.media.SongMetadataLookup
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track
import com.velvonor.player.stubs.LrclibServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The smart manager (工具 → 智能整理) in the running app, over a library written before the app starts again. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SmartManagerJobsTest : PlatformFixture() {
    override val launchApp = true

    private val folder by lazy { File(context.cacheDir, "music") }

    /** Tracks with WAV files named by [titles] ([unknown]'s with a blank artist), written as the app's library; the app then starts again and opens the manager. */
    private fun openWith(vararg titles: String, unknown: String? = null): List<Track> {
        until { "稍后" in Screen.texts() }
        Screen.click("稍后")
        val tracks = titles.mapIndexed { index, title ->
            val file = wav(File(folder, "$index-${title.filter(Char::isLetterOrDigit)}.wav"), hz = 300.0 + 40 * index)
            Track("t$index", title, if (title == unknown) "" else "测试歌手", "测试专辑", "0:01", sourceUri = Uri.fromFile(file).toString(), mimeType = "audio/wav")
        }
        AndroidMusicAccess.writeManaged(context, tracks)
        restart()
        until { "工具" in Screen.texts() }
        Screen.click("工具")
        Screen.click("智能整理")
        return tracks
    }

    private fun library() = start { services.loadLibrary() }.get()

    private fun see(vararg texts: String) = try {
        until { Screen.texts().containsAll(texts.toList()) }
    } catch (e: IllegalStateException) {
        throw AssertionError("${texts.toList()} not among ${Screen.texts()}", e)
    }

    /** The first checkbox on screen. */
    private fun checkFirstBox() {
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        Screen.roots().flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }
            .first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun appliesTheTagFixAndCleansTheDuplicateThroughTheBatchDelete() {
        openWith("[320k] 晨光", "夜航", "夜航")
        see("待清洗标签", "应用规范化修正 (1 首)")
        Screen.click("应用规范化修正 (1 首)")
        until { library().map { it.title }.sorted() == listOf("夜航", "夜航", "晨光") }
        // The library reloads and the screen audits it again: the fixed tags are no longer counted.
        see("标签清洗建议 (0)")

        Screen.click("版本与去重 (1)")
        see("建议保留")
        checkFirstBox()
        Screen.click("确认删除所选音频 (1 首)")
        Screen.click("确认批量删除")
        until { library().map { it.title }.sorted() == listOf("夜航", "晨光") }
        see("版本与去重 (0)")
        assertEquals(1, folder.listFiles()!!.count { it.name.endsWith("夜航.wav") })
    }

    @Test
    fun aCleanLibraryHasNothingToFixAndAMovedFileIsRelinked() {
        val (song) = openWith("晨光")
        see("所有歌曲标签均规范整洁，无需清洗！")
        Screen.click("版本与去重 (0)")
        see("未发现歌名、歌手和时长相同的疑似重复项")

        // The file moves to another folder; relinking finds it there by name.
        val moved = File(context.cacheDir, "moved").apply { mkdirs() }
        val file = File(Uri.parse(song.sourceUri).path!!)
        check(file.renameTo(File(moved, file.name)))
        Screen.click("批量修复失效音频路径")
        answerPicker(Uri.fromFile(moved))
        see("核对新的音频位置")
        Screen.click("确认修复 1 首")
        until { library().single().sourceUri?.contains("/moved/") == true }
    }

    @Test
    fun batchEnrichFillsMissingLyricsAndReports() {
        val lrclib = LrclibServer()
        try {
            lrclib.useInThisProcess()
            lrclib.records["测试歌手 - 晨光"] = "[00:00.00]第一句\n[00:00.50]第二句"
            openWith("晨光", "夜航", unknown = "夜航")
            // The metadata lookup's hosts are replaced: its suggestions for 夜航, of which the first is on another album and the live one another recording.
            JvmMusicAssistant::class.java.getDeclaredField("metadata").apply { isAccessible = true }.set(services.musicAssistant, object : SongMetadataLookup {
                override suspend fun search(song: SongRequest) = listOf(SongRequest("夜航", "别的歌手", "别的专辑"), SongRequest("夜航 (Live)", "别的歌手", "测试专辑"), SongRequest("夜航", "测试歌手", "测试专辑"))
            })
            Screen.click("补全歌词与封面")
            // LRCLIB has lyrics for one of the two; no cover service answers here; the blank artist is filled.
            see("已处理 2 首：补全封面 0 首，歌词 1 首，歌手与专辑 1 首")
            assertEquals("测试歌手 · 测试专辑", library().single { it.title == "夜航" }.let { "${it.artist} · ${it.album}" })
            // The player now finds them without asking LRCLIB again.
            val asked = lrclib.requests.get()
            val found = start { services.loadLyrics(library().first { it.title == "晨光" }, false) }.get()
            assertEquals(listOf("第一句", "第二句"), (found as LyricsFetchResult.Found).lyrics.lines.map { it.text })
            assertEquals(asked, lrclib.requests.get())
        } finally {
            lrclib.close()
        }
    }
}
