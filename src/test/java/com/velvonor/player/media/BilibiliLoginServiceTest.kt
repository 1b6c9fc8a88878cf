package com.velvonor.player.media

import com.velvonor.player.model.BiliQrPollStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BilibiliLoginServiceTest {
    @Test
    fun showsQrCodeAndTakesConfirmedLogin() = runBlocking {
        val polls = ArrayDeque(listOf(86101, 86090, 0))
        val sentCookies = mutableListOf<String?>()
        // The service takes its HTTP client from outside; this one answers as the login server does.
        val service = BilibiliLoginService { url, headers ->
            when {
                url.endsWith("/qrcode/generate") -> BilibiliLoginService.HttpResponse(200, emptyMap(),
                    """{"code":0,"data":{"url":"https://passport.bilibili.com/h5-app/passport/login/scan?qrcode_key=k1","qrcode_key":"k1"}}""")
                url.endsWith("/qrcode/poll?qrcode_key=k1") -> {
                    val code = polls.removeFirst()
                    BilibiliLoginService.HttpResponse(200,
                        if (code == 0) mapOf("Set-Cookie" to listOf("SESSDATA=s1; Path=/", "bili_jct=j1; HttpOnly")) else emptyMap(),
                        """{"code":0,"data":{"code":$code,"url":"${if (code == 0) "https://passport.biligame.com/crossDomain?x=1" else ""}"}}""")
                }
                url.startsWith("https://passport.biligame.com/crossDomain") -> {
                    sentCookies += headers["Cookie"]
                    BilibiliLoginService.HttpResponse(302, mapOf("set-cookie" to listOf("DedeUserID=42; Path=/", "SESSDATA=s2")), "")
                }
                else -> error(url)
            }
        }
        val session = service.createQrSession()!!
        assertEquals("k1", session.qrcodeKey)
        assertEquals(session.matrixSize * session.matrixSize, session.bits.size)
        assertTrue(session.bits.any { it } && session.bits.any { !it })
        assertEquals(BiliQrPollStatus.WAITING, service.pollQrStatus("k1").status)
        assertEquals(BiliQrPollStatus.SCANNED, service.pollQrStatus("k1").status)
        val done = service.pollQrStatus("k1")
        assertEquals(BiliQrPollStatus.SUCCESS, done.status)
        assertEquals(listOf<String?>("SESSDATA=s1; bili_jct=j1"), sentCookies)
        assertEquals("SESSDATA=s2; bili_jct=j1; DedeUserID=42", done.cookie)
    }
}
