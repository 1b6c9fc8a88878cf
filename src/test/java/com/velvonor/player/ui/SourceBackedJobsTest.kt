package com.velvonor.player.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpServer
import com.velvonor.player.PlatformFixture
import com.velvonor.player.Screen
import com.velvonor.player.features.JvmMusicAssistant
import com.velvonor.player.model.DAILY_PLAYLIST_ID
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.MusicTaskOutcome
import com.velvonor.player.model.RecommendationMode
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.Track
import com.velvonor.player.sources.PublicSourceNetwork
import java.io.File
import java.net.InetSocketAddress
import java.net.UnknownHostException
import android.net.Uri
import java.util.concurrent.CountDownLatch
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Daily recommendations and music tasks in the running app. Songs come from a music source installed in the app,
 * whose audio this machine serves; the sources' client, which only reaches public addresses, is swapped for a plain
 * one while a test runs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SourceBackedJobsTest : PlatformFixture() {
    override val launchApp = true

    private val songs = listOf("晨光", "夜航", "晨雾", "归途")
    /** Songs whose audio is answered with 404. */
    @Volatile private var missing = emptySet<Int>()
    /** While set, audio is answered only once the test counts it down. */
    @Volatile private var hold: CountDownLatch? = null
    private val audio = File(System.getProperty("java.io.tmpdir"), "recommendation-audio").apply { mkdirs() }
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/audio/") { exchange ->
            val index = exchange.requestURI.path.substringAfterLast('/').toInt()
            if (index in missing) {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
                return@createContext
            }
            hold?.await()
            val body = wav(File(audio, "$index.wav"), hz = 300.0 + 50 * index).readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val script = """
        module.exports = {
          platform: "本机推荐源", version: "1",
          async search(query, page, type) {
            return { isEnd: true, data: ${songs.mapIndexed { i, title -> """{"id":"$i","title":"$title","artist":"测试歌手","album":"测试专辑","duration":1}""" }} };
          },
          async getMediaSource(item, quality) { return { url: "http://localhost:${server.address.port}/audio/" + item.id }; },
        };
    """.trimIndent()

    private val clientHolder = PublicSourceNetwork::class.java.getDeclaredField("publicClient\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
    private val clientValue = clientHolder.javaClass.getDeclaredField("_value").apply { isAccessible = true }
    private var publicClient: Any? = null
    /** Reaches this machine only: the built-in sources' hosts are not looked up. */
    private val client = OkHttpClient.Builder().dns(object : Dns {
        override fun lookup(hostname: String) = if (hostname == "localhost") Dns.SYSTEM.lookup(hostname) else throw UnknownHostException(hostname)
    }).build()

    @Before
    fun reachThisMachine() {
        publicClient = clientValue.get(clientHolder)
        clientValue.set(clientHolder, client)
        // The running app's assistant made its network before.
        PublicSourceNetwork::class.java.getDeclaredField("client").apply { isAccessible = true }.set(assistant.sources.network, client)
    }

    @After
    fun stopServer() {
        clientValue.set(clientHolder, publicClient)
        server.stop(0)
    }

    private val assistant get() = services.musicAssistant as JvmMusicAssistant

    private val manager get() = context.getSystemService(ConnectivityManager::class.java)!!

    /** Makes the network validated (downloads allowed) or not, and tells those who listen. */
    private fun network(validated: Boolean) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
        ).forEach { shadowOf(capabilities).addCapability(it) }
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!); it.onCapabilitiesChanged(manager.activeNetwork!!, capabilities) }
    }

    /** Saves [settings], installs the source, sets the network and starts the app again so it reads them. */
    private fun restartWith(settings: MusicFeatureSettings, validated: Boolean = true) {
        // The built-in sources are installed at the start: the test's source comes after them.
        until { "稍后" in Screen.texts() && assistant.state.value.sources.isNotEmpty() }
        Screen.click("稍后")
        start { assistant.saveSettings(settings); assistant.installSource(script) }.get()
        network(validated)
        activityController.pause().stop().destroy()
        stopPlatform()
        // WorkManager is one per process: the app starting again sets it up on this test's application.
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        startPlatform()
    }

    /** Waits until every one of [texts] is on screen. */
    private fun see(vararg texts: String) = try {
        until { Screen.texts().containsAll(texts.toList()) }
    } catch (e: IllegalStateException) {
        throw AssertionError("${texts.toList()} not among ${Screen.texts()}; tasks: ${assistant.state.value.tasks.map { "${it.title} ${it.outcome} ${it.message}" }}", e)
    }

    /** Past the welcome dialog, the test source installed in the running app and searched. */
    private fun searchTheInstalledSource() = run {
        // The built-in sources are installed at the start: the test's source comes after them.
        until { "稍后" in Screen.texts() && assistant.state.value.sources.isNotEmpty() }
        Screen.click("稍后")
        start {
            assistant.saveSettings(MusicFeatureSettings(preserveOriginalAudio = false))
            assistant.installSource(script)
            assistant.searchSources("测试歌手")
        }.get()
    }

    private fun daily(): List<String> = start { services.loadPlaylists() }.get().first { it.id == DAILY_PLAYLIST_ID }.tracks.map { it.title }

    private fun feedback(title: String) = assistant.feedbackFor(Track("", title, "测试歌手", "测试专辑", "0:01"))

    @Test
    fun generatesVotesCommentsDislikesReplacesAndSavesTheDailyList() {
        restartWith(MusicFeatureSettings(recommendationsEnabled = true, recommendationCount = 2, recommendationMode = RecommendationMode.Source, preserveOriginalAudio = false))
        // The wide layout's sidebar opens the daily list.
        see("每日推荐")
        Screen.click("每日推荐")
        // The app generates the day's list itself once it is in the foreground.
        see("晨光", "夜航")
        assertEquals(listOf("晨光", "夜航"), daily())

        Screen.click("评论偏好")
        Screen.input("评论", "喜欢清亮的合成器")
        Screen.click("保存")
        until { feedback("晨光").comment == "喜欢清亮的合成器" }

        // Disliking asks why; the reason is kept with the dislike, and the song is deleted: its file, its library entry, its playlists.
        val file = File(Uri.parse(start { services.loadLibrary() }.get().first { it.title == "晨光" }.sourceUri).path!!)
        Screen.click("加入屏蔽名单并删除")
        Screen.click("删除并加入屏蔽名单")
        see("不喜欢的原因（可选）")
        Screen.input("原因", "太吵了")
        Screen.click("提交")
        until { feedback("晨光").let { it.vote == RecommendationVote.Dislike && it.comment == "太吵了" } }
        until { !file.exists() && start { services.loadLibrary() }.get().none { it.title == "晨光" } && daily() == listOf("夜航") }

        Screen.click("换一首")
        see("晨雾")
        assertEquals(listOf("晨雾"), daily())

        Screen.click("点赞")
        until { start { services.loadLibrary() }.get().first { it.title == "晨雾" }.isFavorite }

        Screen.click("保存全部")
        Screen.click("新建歌单")
        Screen.input("歌单名称", "收藏的推荐")
        Screen.click("保存")
        until { start { services.loadPlaylists() }.get().any { it.name == "收藏的推荐" && it.tracks.map(Track::title) == listOf("晨雾") } }

        // The history keeps the replaced songs with their dates, and a vote there is saved.
        Screen.click("查看汰换与回收")
        see("晨光", "夜航", "晨雾")
        assertTrue(Screen.texts().any { it.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) })
        Screen.click("已踩 · 撤销")
        until { feedback("晨光").vote == RecommendationVote.Neutral }
        assertEquals("太吵了", feedback("晨光").comment)
    }

    @Test
    fun backgroundWorkerGeneratesTheDailyList() {
        val settings = MusicFeatureSettings(recommendationsEnabled = true, backgroundRecommendations = true, recommendationCount = 1,
            recommendationMode = RecommendationMode.Source, preserveOriginalAudio = false)
        // Downloads wait for a validated network, so the app in the foreground does not generate the list itself.
        restartWith(settings, validated = false)
        val work = WorkManager.getInstance(context)
        until { work.getWorkInfosForUniqueWork("resonance-recommendations").get().singleOrNull()?.state == WorkInfo.State.ENQUEUED }
        // In the background, once the network is there, the scheduled work runs the generation.
        activityController.pause().stop()
        network(validated = true)
        until { start { services.loadPlaylists() }.get().any { it.id == DAILY_PLAYLIST_ID } }
        assertEquals(listOf("晨光"), daily())
    }

    @Test
    fun tasksListFinishedAndFailedStepsAndRetryOne() {
        val found = searchTheInstalledSource()
        missing = setOf(1)
        start { assistant.importSourceSong(found[0]); runCatching { assistant.importSourceSong(found[1]) } }.get()
        Screen.click("任务列表")
        see("获取歌曲 · 晨光", "获取歌曲 · 夜航", "已完成", "未完成", "歌源音频下载失败（HTTP 404）")

        missing = emptySet()
        Screen.click("重试此步骤")
        until { assistant.state.value.tasks.filter { it.title == "获取歌曲 · 夜航" }.all { it.outcome == MusicTaskOutcome.Completed } }
        assertTrue(start { services.loadLibrary() }.get().any { it.title == "夜航" })
    }

    @Test
    fun tasksShowARunningStepAndCancelIt() {
        val found = searchTheInstalledSource()
        val held = CountDownLatch(1).also { hold = it }
        // A running step's progress bar never stops moving, so a frame is drawn only when the test moves the clock on
        // (else each frame moves it on and the looper never falls idle).
        ShadowChoreographer.setPaused(true)
        try {
            val import = start { runCatching { assistant.importSourceSong(found[0]) } }
            Screen.click("任务列表")
            // The step being fetched shows as running, with its cancel.
            see("获取歌曲 · 晨光", "取消")
            Screen.click("取消")
            // The held answer comes now, to a download already cancelled.
            held.countDown()
            see("已取消")
            assertTrue(import.get().isFailure)
        } finally {
            held.countDown()
            ShadowChoreographer.setPaused(false)
        }
        assertTrue(start { services.loadLibrary() }.get().none { it.title == "晨光" })
    }
}
