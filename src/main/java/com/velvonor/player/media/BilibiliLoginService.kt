/*
 * Runs a QR-code web login in two stages. createQrSession fetches a key and login URL and renders
 * the URL into a flat boolean grid; the caller then passes that key to pollQrStatus repeatedly
 * until it reports a final status. On success, the cookie string comes from the poll response's
 * Set-Cookie headers, merged with those from following the returned confirm URL when there is one.
 * All network access goes through the injectable httpGet, which blocks, so both suspend methods
 * switch to the IO dispatcher.
 */
package com.velvonor.player.media

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.velvonor.player.model.BiliQrPollResult
import com.velvonor.player.model.BiliQrPollStatus
import com.velvonor.player.model.BiliQrSession
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * B 站 WEB 二维码登录：生成二维码、轮询状态、从扫码后链接 & 响应头中提取 Cookie。
 * 使用标准 HttpURLConnection；可注入 [httpGet]。
 */
class BilibiliLoginService(
    private val httpGet: (url: String, headers: Map<String, String>) -> HttpResponse = Companion::defaultHttpGet
) {
    /**
     * Headers keep every value for each name, so repeated Set-Cookie lines all reach
     * extractCookies.
     */
    data class HttpResponse(
        val statusCode: Int,
        val headers: Map<String, List<String>>,
        val body: String
    )

    /** 请求二维码；成功返回会话（含 2D 点阵），失败返回 null。 */
    suspend fun createQrSession(): BiliQrSession? = withContext(Dispatchers.IO) {
        try {
            val response = httpGet(
                "https://passport.bilibili.com/x/passport-login/web/qrcode/generate",
                mapOf(
                    "User-Agent" to BILI_LOGIN_USER_AGENT,
                    "Referer" to "https://passport.bilibili.com/"
                )
            )
            // A non-200 status, a non-zero code, missing JSON fields and encoder exceptions all
            // end as null, either here or through the catch below.
            if (response.statusCode != 200) return@withContext null
            val json = JSONObject(response.body)
            if (json.optInt("code", -1) != 0) return@withContext null
            val data = json.getJSONObject("data")
            val qrcodeKey = data.getString("qrcode_key")
            val url = data.getString("url")
            val writer = QRCodeWriter()
            val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
            // A requested size of 0 by 0 lets the writer choose the smallest size, so each module
            // is one matrix cell, plus the 1-module margin set in the hints.
            val matrix = writer.encode(url, BarcodeFormat.QR_CODE, 0, 0, hints)
            val width = matrix.width
            val height = matrix.height
            val pixels = BooleanArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // Cells are stored row by row: in a 25-wide grid, cell (2, 1) goes to index 1
                    // * 25 + 2 = 27.
                    pixels[y * width + x] = matrix.get(x, y)
                }
            }
            // Only the width is stored, because QR matrices are square.
            BiliQrSession(qrcodeKey = qrcodeKey, loginUrl = url, matrixSize = width, bits = pixels)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 轮询一次扫码状态。成功时的 Cookie 由轮询响应头与跟进登录链接响应头中的 Set-Cookie 合并而成。
     */
    suspend fun pollQrStatus(qrcodeKey: String): BiliQrPollResult = withContext(Dispatchers.IO) {
        try {
            val response = httpGet(
                "https://passport.bilibili.com/x/passport-login/web/qrcode/poll?qrcode_key=$qrcodeKey",
                mapOf(
                    "User-Agent" to BILI_LOGIN_USER_AGENT,
                    "Referer" to "https://passport.bilibili.com/"
                )
            )
            if (response.statusCode != 200) {
                return@withContext BiliQrPollResult(
                    status = BiliQrPollStatus.ERROR,
                    message = "网络响应异常 (${response.statusCode})"
                )
            }
            val json = JSONObject(response.body)
            val topCode = json.optInt("code", -1)
            // There are two codes: this top-level one reports request failures, and data.code
            // carries the scan state handled below.
            if (topCode != 0) {
                return@withContext BiliQrPollResult(
                    status = BiliQrPollStatus.ERROR,
                    message = json.optString("message", "接口返回异常 ($topCode)")
                )
            }
            val data = json.getJSONObject("data")
            val pollCode = data.optInt("code", -1)
            when (pollCode) {
                0 -> {
                    val confirmUrl = data.optString("url")
                    // The poll cookies are read first so they can be sent with the confirm
                    // request. If confirmUrl is blank or does not start with http, they are the
                    // whole result.
                    var finalCookie = extractCookies(response.headers)
                    if (confirmUrl.isNotBlank() && confirmUrl.startsWith("http")) {
                        try {
                            val confirmRes = httpGet(
                                confirmUrl,
                                mapOf(
                                    "User-Agent" to BILI_LOGIN_USER_AGENT,
                                    "Referer" to "https://passport.bilibili.com/",
                                    "Cookie" to finalCookie
                                )
                            )
                            val addCookie = extractCookies(confirmRes.headers)
                            // Cookies from the confirm response replace poll cookies of the same
                            // name, so x=1 followed by x=2 gives x=2.
                            finalCookie = mergeCookies(finalCookie, addCookie)
                        } catch (_: Exception) {
                            // 跟进 confirm 失败，仍用首次登录接口提取的 cookie
                        }
                    }
                    BiliQrPollResult(
                        status = BiliQrPollStatus.SUCCESS,
                        cookie = finalCookie,
                        message = "登录成功"
                    )
                }
                // WAITING and SCANNED mean polling should go on. EXPIRED means a new session is
                // needed, and any other code becomes ERROR with the server's message.
                86101 -> BiliQrPollResult(
                    status = BiliQrPollStatus.WAITING,
                    message = "请使用哔哩哔哩手机客户端扫码"
                )
                86090 -> BiliQrPollResult(
                    status = BiliQrPollStatus.SCANNED,
                    message = "已扫码，请在手机端确认登录"
                )
                86038 -> BiliQrPollResult(
                    status = BiliQrPollStatus.EXPIRED,
                    message = "二维码已失效，请点击刷新"
                )
                else -> BiliQrPollResult(
                    status = BiliQrPollStatus.ERROR,
                    message = data.optString("message", "状态码 $pollCode")
                )
            }
        } catch (e: Exception) {
            // Covers JSON parse failures as well as network errors. The message is cut to 80
            // characters, and exceptions without a message fall back to a fixed text.
            BiliQrPollResult(
                status = BiliQrPollStatus.ERROR,
                message = e.message?.take(80) ?: "网络异常"
            )
        }
    }

    companion object {
        const val BILI_LOGIN_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36"

        /** 从 Set-Cookie 头中提取 name=value 并拼成 Cookie 串 */
        fun extractCookies(headers: Map<String, List<String>>): String {
            // Header names are compared without regard to case, so set-cookie and Set-Cookie both
            // match.
            val lines = headers
                .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
                .values
                .flatten()
            // Pairs with an empty name or value are dropped. associate lets a later duplicate name
            // replace the earlier value while keeping the first position.
            return lines.mapNotNull { line ->
                val part = line.substringBefore(';').trim()
                val eq = part.indexOf('=')
                // eq > 0 rejects lines with no '=' or an empty name. Only the first '=' splits, so
                // the value keeps any later ones.
                if (eq > 0) {
                    part.substring(0, eq).trim() to part.substring(eq + 1).trim()
                } else null
            }.filter { it.first.isNotEmpty() && it.second.isNotEmpty() }
                .associate { it.first to it.second }
                .entries
                .joinToString("; ") { "${it.key}=${it.value}" }
        }

        /** 合并两个 Cookie 串，后者覆盖前者 */
        fun mergeCookies(c1: String, c2: String): String {
            // Uses the same rules as extractCookies: segments without '=' or with an empty name or
            // value are discarded.
            fun parse(s: String) = s.split(';').mapNotNull { kv ->
                val eq = kv.indexOf('=')
                if (eq > 0) kv.substring(0, eq).trim() to kv.substring(eq + 1).trim() else null
            }.filter { it.first.isNotEmpty() && it.second.isNotEmpty() }.toMap()
            // Map plus keeps c1's order and lets c2 win on shared names: 'a=1; b=2' merged with
            // 'b=3; c=4' gives 'a=1; b=3; c=4'.
            val merged = parse(c1) + parse(c2)
            return merged.entries.joinToString("; ") { "${it.key}=${it.value}" }
        }

        private fun defaultHttpGet(urlStr: String, headers: Map<String, String>): HttpResponse {
            val conn = (URI(urlStr).toURL().openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                // Redirects are not followed, so the caller can still see the Set-Cookie headers
                // on a redirect response.
                instanceFollowRedirects = false
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            try {
                val code = conn.responseCode
                // If errorStream is null, the code falls back to inputStream, which throws for
                // error statuses; the exception then reaches the callers' catch blocks.
                val body = (if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream))
                    .bufferedReader(StandardCharsets.UTF_8).readText()
                return HttpResponse(code, conn.headerFields ?: emptyMap(), body)
            } finally {
                // The connection is released whether reading succeeded or threw.
                conn.disconnect()
            }
        }
    }
}
