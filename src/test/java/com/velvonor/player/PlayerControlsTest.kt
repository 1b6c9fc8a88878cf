package com.velvonor.player

import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.velvonor.player.features.AndroidOverlayBus
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.SleepTimerOption
import com.velvonor.player.platform.AndroidPlatformServices
import com.velvonor.player.stubs.LrclibServer
import java.io.File
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The player's controls as a person uses them in the running app: the queue, the playback settings and audio effects, the full player's buttons, the library's batch delete, the first-listen chapter. */
@RunWith(RobolectricTestRunner::class)
class PlayerControlsTest : PlatformFixture() {
    override val launchApp = true
    private val lrclib = LrclibServer()

    // Played tracks look up their lyrics at LRCLIB: the stand-in answers here.
    @Before fun useLrclib() = lrclib.useInThisProcess()
    @After fun stopLrclib() = lrclib.close()

    private fun nativeQueue() = services.player!!.let { c -> List(c.mediaItemCount) { c.getMediaItemAt(it).mediaMetadata.title.toString() } }

    private fun startApp(vararg titles: String): List<String> {
        // Reduced motion: the playing-bars animation would keep the test's looper busy for ever.
        Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        until { "稍后" in Screen.texts() }
        Screen.click("稍后")
        importFolder(*titles)
        return Screen.texts().filter { it in titles }
    }

    /** Plays [title] and opens the full player. */
    private fun openPlayer(title: String) {
        Screen.click(title)
        until { "打开正在播放详情与歌词" in Screen.texts() }
        Screen.click("打开正在播放详情与歌词")
    }

    @Test
    fun theQueueAndThePlaybackSettingsDriveThePlayer() {
        val (a, b) = startApp("甲", "乙")
        // The last track of the queue plays to its end and stays the current one.
        Screen.click(b)
        until { nativeQueue() == listOf(a, b) && services.player?.currentMediaItem?.mediaMetadata?.title == b }
        Screen.click("打开正在播放详情与歌词")
        Screen.click("队列")
        // Each button acts on the queue's first row.
        Screen.click("下一首播放")
        until { nativeQueue() == listOf(b, a) && "已将「$a」设为下一首播放" in Screen.texts() }
        Screen.click("下移")
        until { nativeQueue() == listOf(a, b) }
        Screen.click("移出队列")
        until { nativeQueue() == listOf(b) }
        assertEquals(b, services.player?.currentMediaItem?.mediaMetadata?.title)

        Screen.click("播放设置")
        Screen.click("1.5x")
        until { services.player?.playbackParameters?.speed == 1.5f }
        Screen.slide("播放音量", 0.4f)
        until { services.player?.volume == 0.4f && start { services.loadGlobalVolume() }.get() == 0.4f }
        val balanced = start { services.isAutoLoudnessEnabled() }.get()
        Screen.click("音量平衡")
        until { start { services.isAutoLoudnessEnabled() }.get() == !balanced }
        Screen.click(SleepTimerOption.Min30.label)
        // The player shows the time left.
        until { services.sleepTimer.value.option == SleepTimerOption.Min30 && Screen.texts().any { it.startsWith("定时 ") } }
    }

    @Test
    @Config(qualifiers = "h800dp") // both rows stay in view above the mini player
    fun aTrackTappedWhileAnotherPlaysIsTheOneHeard() {
        val (a, b) = startApp("甲", "乙")
        // Repeating one, 甲 stays the current track however far the player runs ahead of the test's clock, so 乙 is heard only because it was tapped.
        openPlayer(a)
        repeat(2) { Screen.click("循环模式") }
        Screen.click("收起播放器")
        fun playing(title: String) = services.player!!.let { it.repeatMode == Player.REPEAT_MODE_ONE && it.isPlaying && it.currentMediaItem?.mediaMetadata?.title == title }
        Screen.click(a)
        until { playing(a) }
        Screen.click(b)
        until { playing(b) }
    }

    @Test
    fun playAllPlaysTheListInOrderFromItsFirstTrack() {
        startApp("甲", "乙")
        Screen.click("专辑")
        Screen.click("本地音乐")
        val shown = Screen.texts().filter { it == "甲" || it == "乙" }
        val started = mutableListOf<CharSequence?>()
        services.player!!.addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) { started += item?.mediaMetadata?.title }
        })
        Screen.click("播放全部")
        until { started.isNotEmpty() && nativeQueue() == shown }
        assertEquals(shown.first(), started.first())
        assertFalse(services.player!!.shuffleModeEnabled)
    }

    @Test
    fun selectedTracksAreDeletedTogether() {
        val shown = startApp("甲", "乙", "丙")
        Screen.click("批量选择")
        Screen.click("全选")
        Screen.click("删除所选")
        assertTrue("删除 3 首歌曲？" in Screen.texts())
        Screen.click("确认批量删除")
        until { "已移除 3 首" in Screen.texts() && Screen.texts().none { it in shown } }
    }

    @Test
    fun searchResultsAreDeletedTogether() {
        startApp("长亭", "夜航")
        Screen.click("搜索")
        Screen.input("搜索歌名、歌手或专辑", "长")
        until { "长亭" in Screen.texts() }
        Screen.click("多选搜索结果")
        Screen.click("全选")
        Screen.click("删除所选")
        assertTrue("删除 1 首歌曲？" in Screen.texts())
        Screen.click("确认批量删除")
        until { "已移除 1 首" in Screen.texts() && start { services.loadLibrary() }.get().map { it.title } == listOf("夜航") }
        assertTrue("长亭" !in Screen.texts())
    }

    @Test
    fun aTrackIsDeletedFromItsRowMenu() {
        val (b, a) = startApp("甲", "乙")
        fun chooseDelete(title: String) {
            // An open menu's popup checks its place on screen every frame, so the looper is stepped, not run dry.
            Screen.clickNear(title, "更多操作", idle = false)
            stepUntil { "删除歌曲" in Screen.texts() }
            Screen.click("删除歌曲")
        }
        chooseDelete(a)
        assertTrue("删除 1 首歌曲？" in Screen.texts())
        Screen.click("确认批量删除")
        until { "已移除 1 首" in Screen.texts() && a !in Screen.texts() }
        Screen.click("知道了")
        // The same menu in an artist's page.
        Screen.click("歌手")
        Screen.click("未知歌手")
        chooseDelete(b)
        Screen.click("确认批量删除")
        until { "已移除 1 首" in Screen.texts() && b !in Screen.texts() }
    }

    @Test
    fun aTrackWhoseAudioIsGoneIsRelocatedAndPlays() {
        // The last track of the queue stays the current one once it has played.
        val a = startApp("甲", "乙").last()
        val track = start { services.loadLibrary() }.get().first { it.title == a }
        File(URI(track.sourceUri!!)).delete()
        Screen.click(a)
        until { "$a 的音频文件已不可用" in Screen.texts() }
        // A local track has no source to download it from again.
        Screen.click("重新下载并播放")
        until { "恢复下载未完成：没有找到可重新下载的来源" in Screen.texts() }
        Screen.click("重新定位本地文件")
        answerPicker(Uri.fromFile(wav(File(context.cacheDir, "found/$a.wav"), 30_000)))
        until { services.player?.currentMediaItem?.mediaId == track.id }
    }

    @Test
    fun theLyricOffsetAndFloatingLyricsAreSetFromThePlayer() {
        val (_, b) = startApp("甲", "乙")
        val track = start { services.loadLibrary() }.get().first { it.title == b }
        File(File(URI(track.sourceUri!!)).parentFile, "$b.lrc").writeText("[00:01.00]第一句\n[00:02.00]第二句\n")
        fun offset() = (start { services.loadLyrics(track, false) }.get() as LyricsFetchResult.Found).lyrics.offsetMs
        ShadowSettings.setCanDrawOverlays(true)
        openPlayer(b)
        Screen.click("播放设置")
        until { "歌词落后了 · 提前 0.5 秒" in Screen.texts() }
        Screen.click("歌词落后了 · 提前 0.5 秒")
        until { offset() == 500L && "重置时间偏移" in Screen.texts() }
        Screen.click("重置时间偏移")
        until { offset() == 0L }
        Screen.click("开启桌面悬浮歌词")
        until { AndroidOverlayBus.frame.value.settings.floatingLyrics }
    }

    @Test
    fun aPresetTheGainAndACalibrationReachTheAudioStage() {
        val (a) = startApp("甲")
        Screen.click(a)
        until { "打开正在播放详情与歌词" in Screen.texts() }
        // Settings' 播放与音效 section: a preset, kept for the next start.
        Screen.click("工具")
        Screen.click("设置")
        Screen.click("音效")
        Screen.click("澎湃低音")
        until { preamp("targetPreset") == AudioEffectPreset.BassBoost && start { services.loadAudioEffectPreset() }.get() == AudioEffectPreset.BassBoost }
        // The player's settings: the track's gain, then a calibration whose system volume doubles (+6 dB).
        Screen.click("打开正在播放详情与歌词")
        Screen.click("播放设置")
        Screen.slide("当前歌曲增益", -6f)
        until { (preamp("targetGain") as Double) in 0.49..0.51 }
        val audio = context.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        Screen.click("校准音量")
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0)
        context.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        until { Screen.texts().any { it.endsWith("+6.0 dB") } }
        Screen.click("完成校准")
        // Kept as the track's calibrated gain, which its next start applies first.
        until { (preamp("targetGain") as Double) in 1.99..2.01 && start { services.loadTrackCalibratedGain(services.player!!.currentMediaItem!!.mediaId) }.get() != null }
    }

    @Test
    @Config(qualifiers = "h800dp") // both rows stay in view above the mini player
    fun aTracksGainComesBackAfterAnotherTrackHasPlayed() {
        // a, the list's last track, stays the current one once it has played.
        val (b, a) = startApp("甲", "乙")
        openPlayer(a)
        Screen.click("播放设置")
        Screen.slide("当前歌曲增益", -6f)
        until { (preamp("targetGain") as Double) in 0.49..0.51 }
        Screen.click("完成")
        Screen.click("收起播放器")
        Screen.click(b)
        Screen.click(a)
        Screen.click("打开正在播放详情与歌词")
        Screen.click("播放设置")
        until { "增益 -6.0 dB" in Screen.texts() && (preamp("targetGain") as Double) in 0.49..0.51 }
    }

    @Test
    fun aRecreateWhilePlayingKeepsTheTrackPlaying() {
        val (a) = startApp("甲")
        openPlayer(a)
        // Started again while repeating one, the track keeps playing however far the player runs ahead of the test's clock.
        repeat(2) { Screen.click("循环模式") }
        Screen.click(a)
        until { services.player?.repeatMode == Player.REPEAT_MODE_ONE && services.player?.isPlaying == true }
        val playing = services.player!!.currentMediaItem!!.mediaId
        // A rotation: the activity, with services of its own, is built again over the running PlaybackService.
        activityController.recreate()
        services = MainActivity::class.java.getDeclaredField("services").apply { isAccessible = true }.get(activityController.get()) as AndroidPlatformServices
        until { "暂停" in Screen.texts() }
        assertEquals(playing, services.player?.currentMediaItem?.mediaId)
        assertTrue(services.player!!.isPlaying)
        // The full player that was open is open again.
        assertTrue("收起播放器" in Screen.texts())
    }

    @Test
    fun theFullPlayerSharesShowsTheArtistAndDetailsAndDeletesTheTrack() {
        val (_, b) = startApp("甲", "乙")
        val track = start { services.loadLibrary() }.get().first { it.title == b }
        openPlayer(b)
        Screen.click("分享")
        val shared = shadowOf(activityController.get()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        assertEquals("$b - ${track.artist}", shared!!.getStringExtra(Intent.EXTRA_TEXT))
        Screen.click(track.artist, last = true)
        until { "2 首歌曲" in Screen.texts() }
        Screen.click("打开正在播放详情与歌词")
        Screen.click("歌曲详情")
        assertTrue("${track.artist} · ${track.album}" in Screen.texts() && "来源：本地文件／旧导入记录" in Screen.texts())
        Screen.click("删除本地音频")
        Screen.click("确认批量删除")
        until { !File(URI(track.sourceUri!!)).exists() && start { services.loadLibrary() }.get().none { it.id == track.id } }
    }

    @Test
    fun theFirstListenChapterCompletes() {
        startApp("甲")
        Screen.click("工具")
        Screen.click("设置")
        Screen.click("新手教程")
        Screen.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "tutorial-start-first-song" }.config[SemanticsActions.OnClick].action!!.invoke()
        // The import is done already; the rest as the coach asks.
        until { "点选一首歌曲" in Screen.texts() }
        Screen.click("甲")
        until { "展开播放器" in Screen.texts() }
        Screen.click("打开正在播放详情与歌词")
        until { "查看歌词" in Screen.texts() }
        Screen.click("歌词")
        until { "看看接下来播放什么" in Screen.texts() }
        Screen.click("队列")
        until { "这一章学完了" in Screen.texts() }
    }
}
