/*
 * Fetches a Bilibili API path and returns the response's data object, running on the IO
 * dispatcher. A shared mutex and timestamp keep requests at least 500 ms apart, and signing, when
 * asked for, is applied to the query first. A watchdog coroutine disconnects the connection on
 * cancellation. Non-200 statuses, oversized bodies and non-zero API codes become exceptions with
 * user-facing messages.
 */
package com.velvonor.player.media

import com.velvonor.player.io.readUpTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.nio.charset.StandardCharsets

internal suspend fun BilibiliClient.json(
    path: String,
    query: Map<String, String> = emptyMap(),
    sign: Boolean = false
): JSONObject = withContext(Dispatchers.IO) {
    val finalParams = if (sign) signed(query) else query
    apiMutex.withLock {
        // Waits out whatever remains of 500 ms since the last request: one sent 200 ms ago gives a
        // 300 ms delay, and an older one gives 0. Sleeping while holding the lock makes concurrent
        // callers queue.
        val wait = (lastRequest + 500 - System.currentTimeMillis()).coerceAtLeast(0L)
        delay(wait)
        lastRequest = System.currentTimeMillis()
    }
    val http = connection("https://api.bilibili.com$path?${BilibiliClient.encode(finalParams)}")
    // 协程被取消时强制断开连接，以打断阻塞中的 read()。
    val watchdog = launch(Dispatchers.Default) {
        try {
            awaitCancellation()
        } finally {
            http.disconnect()
        }
    }
    try {
        ensureActive()
        if (http.responseCode != 200) {
            throw IllegalStateException(
                if (http.responseCode in listOf(401, 403, 412)) {
                    "B 站要求登录、验证或限制了当前网络（HTTP ${http.responseCode}）；请在设置中配置自己的 Cookie，完成官方验证后重试"
                } else {
                    "B 站返回 HTTP ${http.responseCode}，请稍后重试"
                }
            )
        }
        // Asking for one byte past the 4,000,000 cap lets the next check tell an oversized body
        // from one exactly at the cap.
        val body = http.inputStream.use { input -> input.readUpTo(4_000_001) }
        require(body.size <= 4_000_000) { "B 站响应过大" }
        val json = JSONObject(String(body, StandardCharsets.UTF_8))
        val code = json.optInt("code", -1)
        // nav 接口即使 code 非 0，只要 data 中带有 wbi_img 也视为可用；其它接口不适用该例外。
        val usableNavPayload = path.endsWith("/nav") &&
                json.optJSONObject("data")?.has("wbi_img") == true
        if (code != 0 && !usableNavPayload) {
            throw IllegalStateException(
                when (code) {
                    -412, -403, -352, -104, -101 -> {
                        "B 站要求登录、验证或暂时限制访问（$code）；可在设置中配置自己的登录 Cookie 后重试"
                    }
                    else -> {
                        "B 站接口失败（$code）：${json.optString("message").take(180)}"
                    }
                }
            )
        }
        // Throws if data is missing; this can only happen when code is 0, because the nav
        // exception already requires data to be present.
        json.getJSONObject("data")
    } finally {
        // Cancelling the watchdog lets withContext return, since it would otherwise wait on
        // awaitCancellation forever.
        watchdog.cancel()
        http.disconnect()
    }
}
