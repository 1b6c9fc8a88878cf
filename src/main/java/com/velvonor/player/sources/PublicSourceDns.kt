/*
 * Resolves host names for song-source requests and lets a lookup through only when every address
 * passes PublicSourceNetwork.publicAddress. If the system resolver returns only fake-IP addresses
 * for a named host, lookup asks resolveFakeIp, which by default is a DNS-over-HTTPS query. That
 * answer is accepted only if it is non-empty and entirely public. Accepted fallback answers are
 * cached per host for 60 seconds in a map, with at most 128 entries, and every access to the map
 * synchronizes on it. Every other outcome ends in IllegalArgumentException.
 */
package com.velvonor.player.sources

import com.velvonor.player.io.readUpTo
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal class PublicSourceDns(
    private val system: Dns = Dns.SYSTEM,
    private val resolveFakeIp: (String) -> List<InetAddress> = Companion::resolveHttps
) : Dns {
    private data class Cached(val addresses: List<InetAddress>, val expiresNanos: Long)

    /**
     * Keeps insertion order, so its first key is the oldest stored host. Re-storing an existing
     * host keeps that host's original position.
     */
    private val cache = linkedMapOf<String, Cached>()

    override fun lookup(hostname: String): List<InetAddress> {
        val resolved = system.lookup(hostname)
        if (resolved.isNotEmpty()) {
            if (resolved.all { PublicSourceNetwork.publicAddress(it) }) return resolved
            // A letter and no colon rule out IPv4 and IPv6 literals, so only real names get the
            // second lookup.
            if (resolved.all { it.isFakeIp() } && hostname.any(Char::isLetter) && ':' !in hostname) {
                synchronized(cache) {
                    cache[hostname]?.takeIf { it.expiresNanos > System.nanoTime() }?.let { return it.addresses }
                }
                // Runs outside the lock, so two threads may both query the same host and both
                // store their results.
                val secure = resolveFakeIp(hostname)
                if (secure.isNotEmpty() && secure.all { PublicSourceNetwork.publicAddress(it) }) {
                    synchronized(cache) {
                        cache[hostname] = Cached(secure.toList(), System.nanoTime() + TimeUnit.SECONDS.toNanos(60))
                        // Evicts from the front until 128 entries remain.
                        while (cache.size > 128) cache.remove(cache.keys.first())
                    }
                    return secure
                }
            }
        }
        /**
         * Also reached on an empty or mixed system answer, or on a rejected fallback answer.
         * Exceptions thrown by resolveFakeIp propagate as they are.
         */
        throw IllegalArgumentException("歌源只允许访问公网地址")
    }

    companion object {
        private val resolver: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .dns(Dns.SYSTEM)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .callTimeout(8, TimeUnit.SECONDS)
                .build()
        }

        // 198.18.0.0/15, the range handed out by VPN fake-IP modes
        private fun InetAddress.isFakeIp(): Boolean {
            val bytes = address
            // Masking with 0xff undoes Kotlin's signed bytes: 198 is stored as -58.
            return bytes.size == 4 && bytes[0].toInt() and 0xff == 198 &&
                (bytes[1].toInt() and 0xff) in 18..19
        }

        fun resolveHttps(hostname: String): List<InetAddress> {
            val url = "https://cloudflare-dns.com/dns-query".toHttpUrl().newBuilder()
                .addQueryParameter("name", hostname)
                .addQueryParameter("type", "A")
                .build()
            val request = Request.Builder().url(url).header("Accept", "application/dns-json").build()
            resolver.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "VPN 地址解析暂不可用，请稍后重试" }
                // Reads one byte beyond the limit so that an oversized body is detectable.
                val body = response.body?.byteStream()?.use { it.readUpTo(64_001) }
                    ?: error("DNS 响应为空")
                if (body.size > 64_000) throw IllegalArgumentException("DNS 响应过大")
                val json = JSONObject(String(body, Charsets.UTF_8))
                if (json.optInt("Status", -1) != 0) error("未能解析歌源地址")
                val answers = json.optJSONArray("Answer") ?: error("未能解析歌源地址")
                return buildList {
                    for (index in 0 until answers.length().coerceAtMost(32)) {
                        val item = answers.optJSONObject(index) ?: continue
                        val value = item.optString("data")
                        // Type 1 is an A record. The dotted-quad check keeps getByName from
                        // starting another lookup.
                        if (item.optInt("type") == 1 && value.matches(Regex("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}"))) {
                            add(InetAddress.getByName(value))
                        }
                    }
                }.distinct()
            }
        }
    }
}
