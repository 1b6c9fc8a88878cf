/*
 * Carries the HTTP requests and file downloads of the music-source scripts, and refuses any URL
 * that is not http(s) or that names a non-public address. Both calls build an OkHttp request from
 * a URL passed through publicUrl, then run it through execute, which blocks on the IO dispatcher
 * and closes the response once the reader lambda returns. Host names are left to PublicSourceDns,
 * while the shared client's network interceptor rechecks the address each connection actually
 * reached. Response bodies are capped at 8,000,000 bytes and downloads at the caller's maxBytes.
 */
package com.velvonor.player.sources

import com.velvonor.player.io.readUpTo
import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** Network of the music-source scripts: HTTP(S) to public addresses only, through [PublicSourceDns]. */
internal class PublicSourceNetwork(
    private val client: OkHttpClient = publicClient,
) : SourceNetwork {
    /** Takes {url, method, headers, body} and answers {status, headers, body} with the body as text. */
    override suspend fun request(options: JSONObject): JSONObject {
        // A missing or blank method becomes GET, and the name is upper-cased, so "post" and "POST"
        // take the same path below.
        val method = options.optString("method", "GET").ifBlank { "GET" }.uppercase()
        val text = if (options.has("body") && !options.isNull("body")) options.getString("body") else null
        // OkHttp rejects a body on GET and HEAD and requires one for methods such as POST. So
        // those two get none, and every other method gets the given text or an empty body.
        val body = if (method == "GET" || method == "HEAD") null else (text ?: "").toRequestBody()
        val request = Request.Builder().url(publicUrl(options.getString("url")))
            .headers(headers(options.optJSONObject("headers"))).method(method, body).build()
        return execute(request) { response ->
            val bytes = response.body?.byteStream()?.use { it.readUpTo(MAX_BODY_BYTES + 1) } ?: ByteArray(0)
            require(bytes.size <= MAX_BODY_BYTES) { "歌源响应过大" }
            val headers = JSONObject()
            // Names are lower-cased and repeated headers are joined, so two Set-Cookie values come
            // back as one "a, b" string.
            response.headers.names().forEach { headers.put(it.lowercase(), response.headers(it).joinToString(", ")) }
            JSONObject().put("status", response.code).put("headers", headers)
                .put("body", String(bytes, response.body?.contentType()?.charset() ?: Charsets.UTF_8))
        }
    }

    override suspend fun download(url: String, target: Path, headers: JSONObject, maxBytes: Long): Long {
        val request = Request.Builder().url(publicUrl(url)).headers(headers(headers)).build()
        return execute(request) { response ->
            check(response.isSuccessful) { "歌源音频下载失败（HTTP ${response.code}）" }
            // contentLength is -1 when the server gives no length, which passes this early check.
            // The loop below then enforces maxBytes as the bytes arrive.
            val length = response.body?.contentLength() ?: -1L
            require(length <= maxBytes) { "歌源音频超过大小限制" }
            target.parent?.let { Files.createDirectories(it) }
            // The temporary file sits beside the target, so the final move stays within one
            // directory and the target never holds a partial download.
            val temporary = Files.createTempFile(target.parent, ".download-", ".tmp")
            try {
                var total = 0L
                response.body!!.byteStream().use { input ->
                    Files.newOutputStream(temporary).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // Checked before each write, so the file never holds more than
                            // maxBytes bytes.
                            require(total <= maxBytes) { "歌源音频超过大小限制" }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                require(total > 0) { "歌源音频为空" }
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
                total
            } finally {
                // After a successful move the temporary path no longer exists, so this does
                // nothing. On any failure it removes the partial file.
                Files.deleteIfExists(temporary)
            }
        }
    }

    /**
     * runInterruptible lets coroutine cancellation interrupt the blocking call, and use closes the
     * response even when the reader throws.
     */
    private suspend fun <T> execute(request: Request, read: (Response) -> T): T =
        runInterruptible(Dispatchers.IO) { client.newCall(request).execute().use(read) }

    /**
     * Each header key gets its value as text through optString. A null object yields no headers.
     */
    private fun headers(value: JSONObject?): okhttp3.Headers =
        value?.keys()?.asSequence()?.associateWith { value.optString(it) }.orEmpty().toHeaders()

    companion object {
        private const val MAX_BODY_BYTES = 8_000_000

        // Lazy, and shared by every instance built with the default client.
        private val publicClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .dns(PublicSourceDns())
                // IP literals skip the resolver, so every hop's connected address is checked too.
                .addNetworkInterceptor { chain ->
                    val address = chain.connection()?.route()?.socketAddress?.address
                    // A connection with no route address is refused, just as a non-public one is.
                    require(address != null && publicAddress(address)) { "歌源只允许访问公网地址" }
                    chain.proceed(chain.request())
                }
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.MINUTES)
                .build()
        }

        /** Returns [value] when it is an http(s) URL without user info whose literal address, if any, is public. */
        fun publicUrl(value: String): String {
            // A string that cannot be parsed becomes null and fails the requirement below instead
            // of throwing URISyntaxException.
            val uri = runCatching { URI(value) }.getOrNull()
            require(uri != null && uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrBlank() &&
                uri.userInfo == null) { "歌源只允许访问公网 HTTP(S) 地址" }
            val host = uri.host.removePrefix("[").removeSuffix("]")
            if (':' in host || host.all { it.isDigit() || it == '.' }) {
                require(publicAddress(InetAddress.getByName(host))) { "歌源只允许访问公网地址" }
            }
            // The input string is returned unchanged.
            return value
        }

        /** False for loopback, private, link-local, multicast, shared (100.64/10), fake-IP (198.18/15) and reserved ranges. */
        fun publicAddress(address: InetAddress): Boolean {
            if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
                address.isSiteLocalAddress || address.isMulticastAddress) return false
            // Bytes are masked to 0..255 because Kotlin bytes are signed; 240 would otherwise read
            // as -16.
            val b = address.address.map { it.toInt() and 0xff }
            // A 4-byte array is IPv4. Anything else is treated as IPv6, where the unique-local
            // prefix is the only test beyond the flags above: fd12:: masks to 0xfc and is refused.
            return if (b.size == 4) {
                !(b[0] == 0 || b[0] >= 240 || (b[0] == 100 && b[1] in 64..127) || (b[0] == 198 && b[1] in 18..19) ||
                    (b[0] == 192 && b[1] == 0 && b[2] == 0))
            } else {
                // fc00::/7 is the IPv6 unique-local range.
                b[0] and 0xfe != 0xfc
            }
        }
    }
}
